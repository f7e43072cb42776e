/*
 * Converts between centimetres and inches and between kilograms and pounds; each pair divides by
 * the factor its partner multiplies by.
 */
package com.selmemex.max.helper;

public class CalculateHelper {
	public static double inchToCm(double inch) { return inch * 2.54; }
	public static double cmToInch(double cm) { return cm / 2.54; }
	public static double kgToLbs(double kg) { return kg * 2.2046226; }
	public static double LbsToKg(double lbs) { return lbs / 2.2046226; }
}
