package com.lordatra.nokia3310nadaderingjadul;

/**
 * The attribute arrays the app's custom views read, from res/values/attrs.xml.
 */
final class AttrResources
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
