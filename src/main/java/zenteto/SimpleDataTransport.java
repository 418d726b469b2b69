/*
 * Declares an interface with no methods, so implementing it only marks a type.
 */
package zenteto;

public interface SimpleDataTransport
{
}
