/*
 * Holds one shared, mutable static string whose value equals its name.
 */
package nl.jalsatia;

/**
 * Constant values.
 */
public class Constants {
	public static String INTENT_ID = "INTENT_ID";
}
