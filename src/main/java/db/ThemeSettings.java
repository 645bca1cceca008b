/*
 * Jackson-bound tree of theme settings: a provider name, a legacy string, appearance strings, and
 * a style with nested theme, color set and font objects. Every class here skips unknown JSON
 * properties on read and omits null fields on write, so a partial document reads without error and
 * writes back only the fields that are set.
 */
package db;

import java.util.List;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonIgnore;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThemeSettings {

	@JsonIgnore
	public static final String PROP_LEGACY = "legacy";
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Provider {
		public String name;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Appearance {
		public String photo;
		public String icon;
		public String diary;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public static class Style {
		public String icon;
		public String refill;
		public String backgroundImage;
		public Theme theme;
		public ColorSet2 colorSet;
		public Font font;
		public String coverImage;
		/**
		 * Kept as a raw Integer and a string rather than BackgroundAlpha and MonthHeaderPosition,
		 * so values outside those enums pass through deserialization unchanged.
		 */
		public Integer backgroundAlpha;
		public String monthHeaderPosition;
		
		@JsonIgnoreProperties(ignoreUnknown = true)
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public static class Theme {
			public String url;
			public List<String> iconUrls;
		}
		
		@JsonIgnoreProperties(ignoreUnknown = true)
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public static class ColorSet2 {
			public String id;
			public String type;
		}
		
		@JsonIgnoreProperties(ignoreUnknown = true)
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public static class Font {
			public String id;
			public String type;
		}
	}
	
	public Provider provider;
	public String legacy;
	public Appearance appearance;
	public Style style;
}
