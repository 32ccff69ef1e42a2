/*
 * Declares an empty interface, marked deprecated, that adds no methods or constants.
 */
package merlin.data;

@Deprecated
public interface ICompElement
{

}
