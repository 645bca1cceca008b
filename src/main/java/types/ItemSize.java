/*
 * List item sizes coded 0 to 2, each giving a minimum row height and a scale factor; unknown codes
 * and unparsable strings fall back to MEDIUM.
 */
package types;

import app.astro.DimensionConverter;

/**
 * item size for list
 */
public enum ItemSize {
 SMALL(0),
 MEDIUM(1),
 LARGE(2);

 private final Integer code;

 ItemSize(Integer code) {
     this.code = code;
 }

 public static ItemSize valueOfSelf(Integer code) {
     for (ItemSize record : values()) {
         if (record.code.equals(code)) {
             return record;
         }
     }
     return MEDIUM;
 }

 public int getMinHeight(DimensionConverter dimensionConverter){
  // Heights of 36, 44 and 50 dp are converted to pixels and truncated by the int cast; the default
  // matches MEDIUM.
  switch (this) {
   case SMALL:
    return (int) dimensionConverter.dpToPx(36F);
   case MEDIUM:
    return (int) dimensionConverter.dpToPx(44F);
   case LARGE:
    return (int) dimensionConverter.dpToPx(50F);
            default:
                return (int) dimensionConverter.dpToPx(44F);
  }
 }

 public float getScale(){
  switch (this){
    case SMALL:
      return 0.82F;
    case LARGE:
      return 1.3F;
          default:
              return 1F;
  }
 }

 /**
  * For example, code 2 gives LARGE and 1.3, while an unknown code such as 7 gives MEDIUM and 1.0.
  */
 public static float getScale(int code){
  return ItemSize.valueOfSelf(code).getScale();
 }

 public static ItemSize valueOfSelf(String code) {
     try {
         return valueOfSelf(Integer.valueOf(code));
     } catch (NumberFormatException e) {
         return MEDIUM;
     }
 }

 public Integer value() {
     return this.code;
 }
}
