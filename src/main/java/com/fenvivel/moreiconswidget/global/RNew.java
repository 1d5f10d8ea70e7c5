/*
 * Assigns framework android.R.id values to a grid of icon slots, two rows of eight, and pairs each
 * slot with a second id under the _selector suffix. The named constants and the two arrays hold
 * the same values, so code can reach a slot either by name or by row and column index.
 */
package com.fenvivel.moreiconswidget.global;

public class RNew {
	/**
	 * Naming pattern: rXiY is row X, slot Y, both counted from 1. For example, r2i3 is
	 * android.R.id.copyUrl and its pair r2i3_selector is android.R.id.primary.
	 */
	public static final int r1i1 = android.R.id.addToDictionary;
	public static final int r1i1_selector = android.R.id.icon;
	public static final int r1i2 = android.R.id.background;
	public static final int r1i2_selector = android.R.id.icon1;
	public static final int r1i3 = android.R.id.button1;
	public static final int r1i3_selector = android.R.id.icon2;
	public static final int r1i4 = android.R.id.button2;
	public static final int r1i4_selector = android.R.id.input;
	public static final int r1i5 = android.R.id.button3;
	public static final int r1i5_selector = android.R.id.inputArea;
	public static final int r1i6 = android.R.id.candidatesArea;
	public static final int r1i6_selector = android.R.id.inputExtractEditText;
	public static final int r1i7 = android.R.id.checkbox;
	public static final int r1i7_selector = android.R.id.keyboardView;
	public static final int r1i8 = android.R.id.closeButton;
	public static final int r1i8_selector = android.R.id.list;
	public static final int r2i1 = android.R.id.content;
	public static final int r2i1_selector = android.R.id.message;
	public static final int r2i2 = android.R.id.copy;
	public static final int r2i2_selector = android.R.id.paste;
	public static final int r2i3 = android.R.id.copyUrl;
	public static final int r2i3_selector = android.R.id.primary;
	public static final int r2i4 = android.R.id.cut;
	public static final int r2i4_selector = android.R.id.progress;
	public static final int r2i5 = android.R.id.edit;
	public static final int r2i5_selector = android.R.id.secondaryProgress;
	public static final int r2i6 = android.R.id.empty;
	public static final int r2i6_selector = android.R.id.selectAll;
	public static final int r2i7 = android.R.id.extractArea;
	public static final int r2i7_selector = android.R.id.selectedIcon;
	public static final int r2i8 = android.R.id.hint;
	public static final int r2i8_selector = android.R.id.startSelectingText;
	
	/**
	 * Indexed from zero, so iconArray[r][i] equals the constant r(r+1)i(i+1), and iconArray[1][2]
	 * is r2i3. The array is filled separately rather than from the constants, so any change to a
	 * constant must be repeated here.
	 */
	public static int[][] iconArray = new int[2][8];
	static {
		iconArray[0][0] = android.R.id.addToDictionary;
		iconArray[0][1] = android.R.id.background;
		iconArray[0][2] = android.R.id.button1;
		iconArray[0][3] = android.R.id.button2;
		iconArray[0][4] = android.R.id.button3;
		iconArray[0][5] = android.R.id.candidatesArea;
		iconArray[0][6] = android.R.id.checkbox;
		iconArray[0][7] = android.R.id.closeButton;
		iconArray[1][0] = android.R.id.content;
		iconArray[1][1] = android.R.id.copy;
		iconArray[1][2] = android.R.id.copyUrl;
		iconArray[1][3] = android.R.id.cut;
		iconArray[1][4] = android.R.id.edit;
		iconArray[1][5] = android.R.id.empty;
		iconArray[1][6] = android.R.id.extractArea;
		iconArray[1][7] = android.R.id.hint;}
	/**
	 * Runs parallel to iconArray: the same indices give the matching _selector id, so
	 * iconSelectorArray[0][0] equals r1i1_selector. Both arrays are public, static and not final,
	 * so any caller can overwrite an entry.
	 */
	public static int[][] iconSelectorArray = new int[2][8];
	static {
		iconSelectorArray[0][0] = android.R.id.icon;
		iconSelectorArray[0][1] = android.R.id.icon1;
		iconSelectorArray[0][2] = android.R.id.icon2;
		iconSelectorArray[0][3] = android.R.id.input;
		iconSelectorArray[0][4] = android.R.id.inputArea;
		iconSelectorArray[0][5] = android.R.id.inputExtractEditText;
		iconSelectorArray[0][6] = android.R.id.keyboardView;
		iconSelectorArray[0][7] = android.R.id.list;
		iconSelectorArray[1][0] = android.R.id.message;
		iconSelectorArray[1][1] = android.R.id.paste;
		iconSelectorArray[1][2] = android.R.id.primary;
		iconSelectorArray[1][3] = android.R.id.progress;
		iconSelectorArray[1][4] = android.R.id.secondaryProgress;
		iconSelectorArray[1][5] = android.R.id.selectAll;
		iconSelectorArray[1][6] = android.R.id.selectedIcon;
		iconSelectorArray[1][7] = android.R.id.startSelectingText;
	}
	
}
