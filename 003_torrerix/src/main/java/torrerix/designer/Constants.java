package torrerix.designer;

/**
 * Constant values for the designer
 */
public class Constants {

	public static final int formFirstColumWidth = 120;
}
