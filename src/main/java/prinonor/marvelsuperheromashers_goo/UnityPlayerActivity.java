/*
 * Adds nothing to UnityPlayerNativeActivity and inherits all of its behaviour unchanged.
 */
package prinonor.marvelsuperheromashers_goo;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
}
