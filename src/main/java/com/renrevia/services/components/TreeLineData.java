package com.renrevia.services.components;

/**
 * The look shared by the lines of a tree: the style classes of its rows, which alternate.
 */
public class TreeLineData {

	public String rowColorDark = "tdnormal";
	public String rowColorLight = "tdhighlight";

	private boolean lastWasDark = false;

	/** The style class of the next row drawn. */
	public String nextRowColor() {
		lastWasDark = !lastWasDark;
		return lastWasDark ? rowColorDark : rowColorLight;
	}
}
