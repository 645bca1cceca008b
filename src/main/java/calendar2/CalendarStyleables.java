/*
 * Holds the integer arrays handed to Android's obtainStyledAttributes for the calendar widgets,
 * plus the positions used to read single values back from the TypedArray that call returns. A
 * widget passes one array and reads slot i of the result with an index constant, so an index only
 * means something against the array it was written for. The arrays and indexes are plain static
 * state shared by every caller, and nothing here checks that an index fits its array. The last
 * block takes its arrays and positions from the app's generated R.styleable class instead of
 * listing values by hand.
 */
package calendar2;

public final class CalendarStyleables {
	
	/**
	 * Holds 29 entries, so valid positions run 0 to 28; entries run in ascending numeric order,
	 * and inserting or moving one shifts the position of every later value.
	 */
	public static final int[] styleableCalendarView= {
		2130968632,
		2130968634,
		2130968635,
		2130968686,
		2130968687,
		2130968688,
		2130968689,
		2130968690,
		2130968691,
		2130968694,
		2130968701,
		2130968702,
		2130968728,
		2130968756,
		2130968757,
		2130968758,
		2130968759,
		2130968760,
		2130968773,
		2130968777,
		2130968805,
		2130968814,
		2130968827,
		2130968830,
		2130968831,
		2130968872,
		2130968875,
		2130968907,
		2130968916
	};
	/**
	 * Has a single entry, so 0 is the only position its TypedArray can be read at.
	 */
	public static final int[] styleableCalendarTheme= {
		16842931
	};
	public static final int[] styleableCalendarCell= {
		16843071
	};
	/**
	 * Has no entries, so no index constant fits inside it.
	 */
	public static final int[] styleableEmpty= {};
	/**
	 * Has six entries. Five of them also appear in styleableCalendarView, but at other positions:
	 * 2130968756 is index 3 here and index 13 there, and 2130968916 is index 5 here and 28 there.
	 */
	public static final int[] styleableCalendarHeader= {
		2130968632,
		2130968634,
		2130968668,
		2130968756,
		2130968875,
		2130968916
	};
	/**
	 * Has two entries, at positions 0 and 1.
	 */
	public static final int[] styleableCalendarPager= {
		2130968730,
		2130968774
	};
	/**
	 * Has eight entries, at positions 0 to 7.
	 */
	public static final int[] styleableCalendarGrid= {
		16842994,
		2130968652,
		2130968653,
		2130968794,
		2130968795,
		2130968811,
		2130968858,
		2130968859
	};
	/**
	 * Holds the same six values in the same order as styleableCalendarRipple, so an index written
	 * for one reads the matching slot in the other.
	 */
	public static final int[] styleableCalendarTitle= {
		16843036,
		16843156,
		16843157,
		16843158,
		16843532,
		16843533
	};
	/**
	 * 16843161 sits at index 1 here but at index 0 in styleableCalendarDayLabel and
	 * styleableCalendarTag.
	 */
	public static final int[] styleableCalendarWeek= {
		16842960,
		16843161
	};
	public static final int[] styleableCalendarDayLabel= {
		16843161,
		16843849,
		16843850,
		16843851
	};
	public static final int[] styleableCalendarMonth= {
		16843033,
		2130968866,
		2130968905,
		2130968906
	};
	public static final int[] styleableCalendarYear= {
		16843074,
		2130968902,
		2130968903,
		2130968904
	};
	public static final int[] styleableCalendarBorder= {
		16842804,
		16843117,
		16843118,
		16843119,
		16843120,
		16843666,
		16843667
	};
	/**
	 * Has 22 entries, at positions 0 to 21. 2130968739, 2130968748, 2130968884 and 2130968896 sit
	 * at 16, 17, 20 and 21 here, but close styleableCalendarStripe at 12 to 15.
	 */
	public static final int[] styleableCalendarPopup= {
		16842804,
		2130968626,
		2130968627,
		2130968628,
		2130968629,
		2130968630,
		2130968711,
		2130968712,
		2130968713,
		2130968714,
		2130968716,
		2130968717,
		2130968718,
		2130968719,
		2130968729,
		2130968732,
		2130968739,
		2130968748,
		2130968781,
		2130968789,
		2130968884,
		2130968896
	};
	/**
	 * Has 127 entries, the longest array here, so valid positions run 0 to 126; adding or removing
	 * one value near the start renumbers almost every slot after it.
	 */
	public static final int[] styleableCalendarDialog= {
		16842839,
		16842926,
		2130968576,
		2130968577,
		2130968578,
		2130968579,
		2130968580,
		2130968581,
		2130968582,
		2130968583,
		2130968584,
		2130968585,
		2130968586,
		2130968587,
		2130968588,
		2130968590,
		2130968591,
		2130968592,
		2130968593,
		2130968594,
		2130968595,
		2130968596,
		2130968597,
		2130968598,
		2130968599,
		2130968600,
		2130968601,
		2130968602,
		2130968603,
		2130968604,
		2130968605,
		2130968606,
		2130968607,
		2130968608,
		2130968611,
		2130968614,
		2130968615,
		2130968616,
		2130968617,
		2130968625,
		2130968643,
		2130968645,
		2130968646,
		2130968647,
		2130968648,
		2130968649,
		2130968655,
		2130968656,
		2130968662,
		2130968663,
		2130968673,
		2130968674,
		2130968675,
		2130968676,
		2130968677,
		2130968678,
		2130968679,
		2130968680,
		2130968681,
		2130968683,
		2130968692,
		2130968696,
		2130968697,
		2130968698,
		2130968703,
		2130968705,
		2130968722,
		2130968724,
		2130968725,
		2130968726,
		2130968727,
		2130968758,
		2130968771,
		2130968790,
		2130968791,
		2130968792,
		2130968793,
		2130968796,
		2130968797,
		2130968798,
		2130968799,
		2130968800,
		2130968801,
		2130968802,
		2130968803,
		2130968804,
		2130968823,
		2130968824,
		2130968825,
		2130968826,
		2130968828,
		2130968836,
		2130968837,
		2130968838,
		2130968839,
		2130968849,
		2130968850,
		2130968851,
		2130968852,
		2130968863,
		2130968864,
		2130968879,
		2130968886,
		2130968887,
		2130968888,
		2130968889,
		2130968890,
		2130968891,
		2130968892,
		2130968893,
		2130968894,
		2130968895,
		2130968919,
		2130968920,
		2130968921,
		2130968922,
		2130968932,
		2130968934,
		2130968935,
		2130968936,
		2130968937,
		2130968938,
		2130968939,
		2130968940,
		2130968941,
		2130968942,
		2130968943
	};
	/**
	 * attrIndexPadding0 names position 0, the only slot in this one-entry array.
	 */
	public static final int[] styleableCalendarPadding= {
		2130968641
	};
	public static final int[] styleableCalendarMargin= {
		2130968618
	};
	/**
	 * Has one entry, read at attrIndexShadow0.
	 */
	public static final int[] styleableCalendarShadow= {
		2130968883
	};
	/**
	 * Has five entries; 16843173 at position 0 is also the first of styleableCalendarSummary's two
	 * values.
	 */
	public static final int[] styleableCalendarSwitch= {
		16843173,
		16843551,
		16844359,
		2130968619,
		2130968779
	};
	public static final int[] styleableCalendarSpinner= {
		16843015,
		2130968650,
		2130968657,
		2130968658
	};
	/**
	 * Has eight entries, at positions 0 to 7.
	 */
	public static final int[] styleableCalendarButton= {
		2130968621,
		2130968622,
		2130968638,
		2130968672,
		2130968715,
		2130968751,
		2130968862,
		2130968898
	};
	/**
	 * Holds seven consecutive values, 2130968740 to 2130968746, at positions 0 to 6.
	 */
	public static final int[] styleableCalendarLabel= {
		2130968740,
		2130968741,
		2130968742,
		2130968743,
		2130968744,
		2130968745,
		2130968746
	};
	public static final int[] styleableCalendarIcon= {
		16844082,
		16844083,
		16844095,
		16844143,
		16844144,
		2130968738,
		2130968747,
		2130968748,
		2130968749,
		2130968929
	};
	/**
	 * Has twelve entries, at positions 0 to 11.
	 */
	public static final int[] styleableCalendarSelector= {
		16843165,
		16843166,
		16843169,
		16843170,
		16843171,
		16843172,
		16843265,
		16843275,
		16844048,
		16844049,
		16844050,
		16844051
	};
	public static final int[] styleableCalendarSummary= {
		16843173,
		16844052
	};
	/**
	 * Has 20 entries. The attrIndexRange constants name 15 of its positions (0, 2, 3, 6 to 12, 14
	 * to 17 and 19), and 19 is the last valid one.
	 */
	public static final int[] styleableCalendarRange= {
		2130968613,
		2130968639,
		2130968640,
		2130968642,
		2130968666,
		2130968700,
		2130968731,
		2130968734,
		2130968753,
		2130968764,
		2130968765,
		2130968766,
		2130968767,
		2130968768,
		2130968840,
		2130968841,
		2130968885,
		2130968917,
		2130968918,
		2130968928
	};
	/**
	 * Holds the same single value as styleableCalendarBadgeAlt, and attrIndexBadgeRing0 and
	 * attrIndexBadgeAlt0 are both 0, so either pair reads the same slot.
	 */
	public static final int[] styleableCalendarBadgeRing= {
		2130968780
	};
	public static final int[] styleableCalendarTint= {
		2130968644
	};
	public static final int[] styleableCalendarVector= {
		2130968721
	};
	public static final int[] styleableCalendarTextStyle= {
		2130968633,
		2130968750
	};
	public static final int[] styleableCalendarBadge= {
		2130968832
	};
	public static final int[] styleableCalendarBadgeAlt= {
		2130968780
	};
	/**
	 * Is identical to styleableCalendarFooterAlt; footerReflectBgAlpha and footerAltReflectBgAlpha
	 * are both 0, matching the only slot in each.
	 */
	public static final int[] styleableCalendarFooter= {
		2130968842
	};
	/**
	 * attrIndexIndicator0 to attrIndexIndicator3 cover all four positions of this array.
	 */
	public static final int[] styleableCalendarIndicator= {
		2130968816,
		2130968853,
		2130968881,
		2130968882
	};
	public static final int[] styleableCalendarFooterAlt= {
		2130968842
	};
	/**
	 * Its position 0 holds 2130968613, which is also position 0 of styleableCalendarRange, so
	 * attrIndexSelection0 and attrIndexRange0 pick the same value from either array.
	 */
	public static final int[] styleableCalendarSelection= {
		2130968613,
		2130968930
	};
	public static final int[] styleableCalendarOutline= {
		2130968631
	};
	public static final int[] styleableCalendarHighlight= {
		2130968699
	};
	/**
	 * Has nine entries, at positions 0 to 8.
	 */
	public static final int[] styleableCalendarFocus= {
		16842927,
		16842948,
		16843046,
		16843047,
		16843048,
		2130968702,
		2130968704,
		2130968809,
		2130968856
	};
	/**
	 * Starts with 16842931, the single value in styleableCalendarTheme.
	 */
	public static final int[] styleableCalendarActive= {
		16842931,
		16842996,
		16842997,
		16843137
	};
	public static final int[] styleableCalendarInset= {
		16843436,
		16843437
	};
	/**
	 * Has six entries. 16843230 is index 3 here and index 5 in styleableCalendarDetail.
	 */
	public static final int[] styleableCalendarCorner= {
		16842766,
		16842960,
		16843156,
		16843230,
		16843231,
		16843232
	};
	/**
	 * Has 23 entries. Five of styleableCalendarCorner's six values reappear here at shifted
	 * positions, but 16843232 does not.
	 */
	public static final int[] styleableCalendarDetail= {
		16842754,
		16842766,
		16842960,
		16843014,
		16843156,
		16843230,
		16843231,
		16843233,
		16843234,
		16843235,
		16843236,
		16843237,
		16843375,
		2130968589,
		2130968609,
		2130968610,
		2130968620,
		2130968685,
		2130968761,
		2130968762,
		2130968817,
		2130968855,
		2130968923
	};
	public static final int[] styleableCalendarOverlay= {
		16842926,
		16843052,
		16843053,
		16843054,
		16843055,
		16843056,
		16843057,
		2130968829,
		2130968870
	};
	/**
	 * Has three entries; 16843126 is index 0 here and index 1 in styleableCalendarBanner.
	 */
	public static final int[] styleableCalendarAnimator= {
		16843126,
		16843465,
		2130968818
	};
	public static final int[] styleableCalendarLegend= {
		2130968867
	};
	public static final int[] styleableCalendarTooltip= {
		2130968819,
		2130968822
	};
	/**
	 * Has 17 entries, at positions 0 to 16.
	 */
	public static final int[] styleableCalendarDecor= {
		16842970,
		16843039,
		16843296,
		16843364,
		2130968667,
		2130968684,
		2130968695,
		2130968752,
		2130968763,
		2130968782,
		2130968833,
		2130968834,
		2130968847,
		2130968848,
		2130968871,
		2130968876,
		2130968933
	};
	public static final int[] styleableCalendarBanner= {
		16842930,
		16843126,
		16843131,
		16843362,
		2130968827
	};
	/**
	 * Holds the same single value as styleableCalendarAccent, read there at attrIndexAccent0.
	 */
	public static final int[] styleableCalendarCaption= {
		2130968612
	};
	public static final int[] styleableCalendarRipple= {
		16843036,
		16843156,
		16843157,
		16843158,
		16843532,
		16843533
	};
	public static final int[] styleableCalendarTag= {
		16843161
	};
	/**
	 * Has 14 entries, at positions 0 to 13.
	 */
	public static final int[] styleableCalendarMarker= {
		16843044,
		16843045,
		16843074,
		2130968857,
		2130968865,
		2130968877,
		2130968878,
		2130968880,
		2130968899,
		2130968900,
		2130968901,
		2130968924,
		2130968925,
		2130968926
	};
	public static final int[] styleableCalendarStripe= {
		16842901,
		16842902,
		16842903,
		16842904,
		16842906,
		16842907,
		16843105,
		16843106,
		16843107,
		16843108,
		16843692,
		16844165,
		2130968739,
		2130968748,
		2130968884,
		2130968896
	};
	/**
	 * Has 30 entries, at positions 0 to 29. Ten of its values also appear in
	 * styleableCalendarView, for example 2130968686 at index 5 here and index 3 there.
	 */
	public static final int[] styleableCalendarPanel= {
		16842927,
		16843072,
		2130968651,
		2130968669,
		2130968670,
		2130968686,
		2130968687,
		2130968688,
		2130968689,
		2130968690,
		2130968691,
		2130968805,
		2130968806,
		2130968807,
		2130968810,
		2130968812,
		2130968813,
		2130968827,
		2130968872,
		2130968873,
		2130968874,
		2130968907,
		2130968908,
		2130968909,
		2130968910,
		2130968911,
		2130968912,
		2130968913,
		2130968914,
		2130968915
	};
	public static final int[] styleableCalendarAccent= {
		2130968612
	};
	/**
	 * Has five entries; styleableCalendarBullet and styleableCalendarBorderAlt that follow have
	 * three each.
	 */
	public static final int[] styleableCalendarCaret= {
		16842752,
		16842970,
		2130968820,
		2130968821,
		2130968897
	};
	public static final int[] styleableCalendarBullet= {
		16842964,
		2130968636,
		2130968637
	};
	public static final int[] styleableCalendarBorderAlt= {
		16842960,
		16842994,
		16842995
	};
	/**
	 * Each constant's value equals the number in its name, so attrIndexRange14 reads slot 14;
	 * against the 20-entry styleableCalendarRange, 19 is the highest these may hold.
	 */
	public static final int attrIndexRange0=0;
	public static final int attrIndexRange2=2;
	public static final int attrIndexRange3=3;
	public static final int attrIndexRange6=6;
	public static final int attrIndexRange7=7;
	public static final int attrIndexRange8=8;
	public static final int attrIndexRange9=9;
	public static final int attrIndexRange10=10;
	public static final int attrIndexRange11=11;
	public static final int attrIndexRange12=12;
	public static final int attrIndexRange14=14;
	public static final int attrIndexAccent0=0;
	public static final int attrIndexRange15=15;
	public static final int attrIndexRange16=16;
	public static final int attrIndexRange17=17;
	public static final int attrIndexRange19=19;
	/**
	 * These single-array indexes are all 0, because each array they are named for has only one
	 * slot, except the TextStyle, Indicator and Selection constants, which count up through their
	 * array's length.
	 */
	public static final int attrIndexBadgeRing0=0;
	public static final int attrIndexTint0=0;
	public static final int attrIndexVector0=0;
	public static final int attrIndexTextStyle0=0;
	public static final int attrIndexTextStyle1=1;
	public static final int attrIndexBadge0=0;
	public static final int attrIndexBadgeAlt0=0;
	public static final int attrIndexFooter0=0;
	public static final int attrIndexIndicator0=0;
	public static final int attrIndexIndicator1=1;
	public static final int attrIndexIndicator2=2;
	public static final int attrIndexIndicator3=3;
	public static final int attrIndexFooterAlt0=0;
	public static final int attrIndexSelection0=0;
	public static final int attrIndexSelection1=1;
	public static final int attrIndexPadding0=0;
	public static final int attrIndexOutline0=0;
	public static final int attrIndexShadow0=0;
	public static final int attrIndexHighlight0=0;

	/**
	 * Positions read by the widgets, in the arrays that they pass to obtainStyledAttributes.
	 */
	public static final int attrIndexBorderStyle=0;
	/**
	 * Most of these constants are 0, the first slot of whatever array the widget passes. The ones
	 * that count upward, such as textViewTypeIndex at 1, need an array with at least one more
	 * entry than their value.
	 */
	public static final int attrIndexAdjustMode=0;
	public static final int toggleBackColorTypeIndex=0;
	public static final int attrShowDropDownButton=0;
	public static final int footerReflectBgAlpha=0;
	public static final int footerAltReflectBgAlpha=0;
	public static final int attrIndexU=0;
	public static final int viewPagerDisableSwipeIndex=0;
	public static final int attrIndexTarget=0;
	public static final int textViewAdjustTextIndex=0;
	public static final int textViewTypeIndex=1;
	/**
	 * indicatorShapeStyle through indicatorShadowed take positions 0 to 3, so the array they read
	 * needs at least four entries.
	 */
	public static final int indicatorShapeStyle=0;
	public static final int indicatorMarkType=1;
	public static final int indicatorOutlined=2;
	public static final int indicatorShadowed=3;
	/**
	 * The attrHamburger constants also take 0 to 3 and need a four-entry array.
	 */
	public static final int attrHamburgerShape=0;
	public static final int attrHamburgerSize=1;
	public static final int attrHamburgerAnimated=2;
	public static final int attrHamburgerRounded=3;
	public static final int attrFixedBackgroundColor=0;
	public static final int attrFixedTextColor=1;
	public static final int attrIndexPrompt=0;
	public static final int attrIndexUseAltDrawable=0;
	/**
	 * JCheckBox and JButton read attributes declared in res/values/part3.xml.
	 */
	public static final int[] styleableCheckBox=com.quatefen.agenda.R.styleable.JCheckBox;
	/**
	 * Its value comes from the generated class, so it follows the order of JCheckBox's declared
	 * attributes rather than a number fixed here.
	 */
	public static final int attrIndexS=com.quatefen.agenda.R.styleable.JCheckBox_compact;
	/**
	 * Refers to the same array object as R.styleable.JButton, not a copy.
	 */
	public static final int[] JButton=com.quatefen.agenda.R.styleable.JButton;
	/**
	 * Each JButton_ position is taken from R.styleable, so it follows the JButton declaration when
	 * its attributes are added or reordered and R is regenerated.
	 */
	public static final int JButton_okStyle=com.quatefen.agenda.R.styleable.JButton_okStyle;
	public static final int JButton_actionStyle=com.quatefen.agenda.R.styleable.JButton_actionStyle;
	public static final int JButton_cancelStyle=com.quatefen.agenda.R.styleable.JButton_cancelStyle;
	public static final int JButton_transparentStyle=com.quatefen.agenda.R.styleable.JButton_transparentStyle;
	public static final int JButton_hasBorder=com.quatefen.agenda.R.styleable.JButton_hasBorder;
	public static final int JButton_hasRound=com.quatefen.agenda.R.styleable.JButton_hasRound;
	public static final int JButton_hasGradient=com.quatefen.agenda.R.styleable.JButton_hasGradient;
	public static final int JButton_skipTextColor=com.quatefen.agenda.R.styleable.JButton_skipTextColor;
	public static final int JButton_skipTypeface=com.quatefen.agenda.R.styleable.JButton_skipTypeface;
	public static final int JButton_hasFill=com.quatefen.agenda.R.styleable.JButton_hasFill;
	public static final int JButton_skipBackground=com.quatefen.agenda.R.styleable.JButton_skipBackground;
	public static final int JButton_autoSize=com.quatefen.agenda.R.styleable.JButton_autoSize;
	public static final int JButton_backgroundColor=com.quatefen.agenda.R.styleable.JButton_backgroundColor;
	public static final int JButton_borderColor=com.quatefen.agenda.R.styleable.JButton_borderColor;
	public static final int JButton_borderWidth=com.quatefen.agenda.R.styleable.JButton_borderWidth;
}
