package prinonor.marvelsuperheromashers_goo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Value comes from the manifest declaration, not from this class's package name.
         */
        public static final String C2D_MESSAGE="com.obsazo.HeroMasherEnterprise.permission.C2D_MESSAGE";
    }
}
