/*
 * Declares an empty public class with no fields or methods.
 */
package obleRex;

public class appMakerClass {
			
}
