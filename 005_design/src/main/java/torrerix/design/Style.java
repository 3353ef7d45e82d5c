/*
 * Holds a named visual style: font name, size and type, a top-level alignment and text inset, a
 * color string, and two mirrored image setups, normal and active, each with an image name, fill
 * mode, two insets and its own alignments. Every property is a plain getter and setter pair except
 * the font type, which getFontType fills with Normal when unset. hashCode and equals cover all
 * twenty-one instance fields, name included, so two styles that differ only in name are unequal.
 * By default the top-level alignment is Left and Top while both images are centred and stretched.
 */
package torrerix.design;

import java.io.Serializable;

public class Style implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String font;
	/**
	 * Defaults to 0; equals and hashCode compare its bit pattern rather than using ==.
	 */
	private float fontSize;
	/**
	 * Null by default; getFontType turns null into Normal on first read, but hashCode and equals
	 * read the raw field, so null and Normal differ until that getter has run.
	 */
	private FontType fontType;

	/**
	 * The top-level alignment defaults to Left and Top, while each image block keeps its own
	 * alignment defaulting to Center.
	 */
	private HorizontalAlignment horizontalAlignment = HorizontalAlignment.Left;
	private VerticleAlignment verticleAlignment = VerticleAlignment.Top;
	/**
	 * Each new style creates its own inset objects, so styles never start out sharing one.
	 */
	private Inset textDpInset = new Inset();

	/**
	 * Kept as a plain string; nothing here parses or checks its format.
	 */
	private String color;

	/**
	 * The normal and active blocks mirror each other field for field; any field added to either
	 * must also be added to hashCode and equals to keep them in step.
	 */
	private FillMode imageNormalFillMode = FillMode.Stretch;
	private Inset imageNormalInset = new Inset();
	private Inset imageNormalDpInset = new Inset();
	private HorizontalAlignment imageNormalHorizontalAlignment = HorizontalAlignment.Center;
	private VerticleAlignment imageNormalVerticleAlignment = VerticleAlignment.Center;
	private String imageNormal;

	private FillMode imageActiveFillMode = FillMode.Stretch;
	private Inset imageActiveInset = new Inset();
	private Inset imageActiveDpInset = new Inset();
	private HorizontalAlignment imageActiveHorizontalAlignment = HorizontalAlignment.Center;
	private VerticleAlignment imageActiveVerticleAlignment = VerticleAlignment.Center;
	private String imageActive;

	/**
	 * Null by default; stored and compared like the other strings, with no further use inside this
	 * class.
	 */
	private String useRegEx = null;

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public FontType getFontType() {
		// Stores the default on first read, so the getter changes the object and can alter a later
		// hashCode or equals result.
		if (fontType == null) {
			fontType = FontType.Normal;
		}
		return fontType;
	}

	public void setFontType(FontType fontType) {
		this.fontType = fontType;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * Returns the live inset, so changes made through it alter this style and its hash code.
	 */
	public Inset getTextDpInset() {
		return textDpInset;
	}

	/**
	 * Null is accepted; hashCode and equals treat a null inset as 0 and as equal only to another
	 * null.
	 */
	public void setTextDpInset(Inset textDpInset) {
		this.textDpInset = textDpInset;
	}

	public String getImageNormal() {
		return imageNormal;
	}

	public void setImageNormal(String imageNormal) {
		this.imageNormal = imageNormal;
	}

	public String getImageActive() {
		return imageActive;
	}

	public void setImageActive(String imageActive) {
		this.imageActive = imageActive;
	}

	public HorizontalAlignment getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	public VerticleAlignment getVerticleAlignment() {
		return verticleAlignment;
	}

	public void setVerticleAlignment(VerticleAlignment verticleAlignment) {
		this.verticleAlignment = verticleAlignment;
	}

	public String getUseRegEx() {
		return useRegEx;
	}

	public void setUseRegEx(String useRegEx) {
		this.useRegEx = useRegEx;
	}

	public FillMode getImageNormalFillMode() {
		return imageNormalFillMode;
	}

	public void setImageNormalFillMode(FillMode imageNormalFillMode) {
		this.imageNormalFillMode = imageNormalFillMode;
	}

	public Inset getImageNormalInset() {
		return imageNormalInset;
	}

	public void setImageNormalInset(Inset imageNormalInset) {
		this.imageNormalInset = imageNormalInset;
	}

	/**
	 * Returns the live object; the same holds for every inset getter here.
	 */
	public Inset getImageNormalDpInset() {
		return imageNormalDpInset;
	}

	public void setImageNormalDpInset(Inset imageNormalDpInset) {
		this.imageNormalDpInset = imageNormalDpInset;
	}

	public HorizontalAlignment getImageNormalHorizontalAlignment() {
		return imageNormalHorizontalAlignment;
	}

	public void setImageNormalHorizontalAlignment(HorizontalAlignment imageNormalHorizontalAlignment) {
		this.imageNormalHorizontalAlignment = imageNormalHorizontalAlignment;
	}

	public VerticleAlignment getImageNormalVerticleAlignment() {
		return imageNormalVerticleAlignment;
	}

	public void setImageNormalVerticleAlignment(VerticleAlignment imageNormalVerticleAlignment) {
		this.imageNormalVerticleAlignment = imageNormalVerticleAlignment;
	}

	public FillMode getImageActiveFillMode() {
		return imageActiveFillMode;
	}

	public void setImageActiveFillMode(FillMode imageActiveFillMode) {
		this.imageActiveFillMode = imageActiveFillMode;
	}

	public Inset getImageActiveInset() {
		return imageActiveInset;
	}

	public void setImageActiveInset(Inset imageActiveInset) {
		this.imageActiveInset = imageActiveInset;
	}

	public Inset getImageActiveDpInset() {
		return imageActiveDpInset;
	}

	public void setImageActiveDpInset(Inset imageActiveDpInset) {
		this.imageActiveDpInset = imageActiveDpInset;
	}

	public HorizontalAlignment getImageActiveHorizontalAlignment() {
		return imageActiveHorizontalAlignment;
	}

	public void setImageActiveHorizontalAlignment(HorizontalAlignment imageActiveHorizontalAlignment) {
		this.imageActiveHorizontalAlignment = imageActiveHorizontalAlignment;
	}

	public VerticleAlignment getImageActiveVerticleAlignment() {
		return imageActiveVerticleAlignment;
	}

	public void setImageActiveVerticleAlignment(VerticleAlignment imageActiveVerticleAlignment) {
		this.imageActiveVerticleAlignment = imageActiveVerticleAlignment;
	}

	@Override
	public String toString() {
		// May return null, since name has no default.
		return name;
	}

	@Override
	public int hashCode() {
		// Folds each field in alphabetical order as result = 31 * result + fieldHash, with null
		// counting as 0; e.g. with color "a" the first step gives 31 * 1 + 97 = 128.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((color == null) ? 0 : color.hashCode());
		result = prime * result + ((font == null) ? 0 : font.hashCode());
		// floatToIntBits matches the bit comparison in equals, keeping equal styles at equal
		// hashes.
		result = prime * result + Float.floatToIntBits(fontSize);
		// Enum hash codes are identity based and can differ between runs, so these hashes should
		// not be stored.
		result = prime * result + ((fontType == null) ? 0 : fontType.hashCode());
		result = prime * result + ((horizontalAlignment == null) ? 0 : horizontalAlignment.hashCode());
		result = prime * result + ((imageActive == null) ? 0 : imageActive.hashCode());
		result = prime * result + ((imageActiveDpInset == null) ? 0 : imageActiveDpInset.hashCode());
		result = prime * result + ((imageActiveFillMode == null) ? 0 : imageActiveFillMode.hashCode());
		result = prime * result + ((imageActiveHorizontalAlignment == null) ? 0 : imageActiveHorizontalAlignment.hashCode());
		result = prime * result + ((imageActiveInset == null) ? 0 : imageActiveInset.hashCode());
		result = prime * result + ((imageActiveVerticleAlignment == null) ? 0 : imageActiveVerticleAlignment.hashCode());
		result = prime * result + ((imageNormal == null) ? 0 : imageNormal.hashCode());
		result = prime * result + ((imageNormalDpInset == null) ? 0 : imageNormalDpInset.hashCode());
		result = prime * result + ((imageNormalFillMode == null) ? 0 : imageNormalFillMode.hashCode());
		result = prime * result + ((imageNormalHorizontalAlignment == null) ? 0 : imageNormalHorizontalAlignment.hashCode());
		result = prime * result + ((imageNormalInset == null) ? 0 : imageNormalInset.hashCode());
		result = prime * result + ((imageNormalVerticleAlignment == null) ? 0 : imageNormalVerticleAlignment.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((textDpInset == null) ? 0 : textDpInset.hashCode());
		result = prime * result + ((useRegEx == null) ? 0 : useRegEx.hashCode());
		result = prime * result + ((verticleAlignment == null) ? 0 : verticleAlignment.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Same reference short-circuits; because getClass is compared rather than instanceof, a
		// subclass instance is never equal to a plain Style.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Style other = (Style) obj;
		// Strings and insets use the null-safe pattern: both null counts as a match, and exactly
		// one null as a mismatch.
		if (color == null) {
			if (other.color != null)
				return false;
		} else if (!color.equals(other.color))
			return false;
		if (font == null) {
			if (other.font != null)
				return false;
		} else if (!font.equals(other.font))
			return false;
		// Comparing bits makes NaN equal to NaN and 0.0f unequal to -0.0f, the opposite of ==.
		if (Float.floatToIntBits(fontSize) != Float.floatToIntBits(other.fontSize))
			return false;
		// Enums have one instance per constant, so reference comparison is enough; this reads the
		// raw field, so null differs from Normal.
		if (fontType != other.fontType)
			return false;
		if (horizontalAlignment != other.horizontalAlignment)
			return false;
		if (imageActive == null) {
			if (other.imageActive != null)
				return false;
		} else if (!imageActive.equals(other.imageActive))
			return false;
		if (imageActiveDpInset == null) {
			if (other.imageActiveDpInset != null)
				return false;
		} else if (!imageActiveDpInset.equals(other.imageActiveDpInset))
			return false;
		if (imageActiveFillMode != other.imageActiveFillMode)
			return false;
		if (imageActiveHorizontalAlignment != other.imageActiveHorizontalAlignment)
			return false;
		if (imageActiveInset == null) {
			if (other.imageActiveInset != null)
				return false;
		} else if (!imageActiveInset.equals(other.imageActiveInset))
			return false;
		if (imageActiveVerticleAlignment != other.imageActiveVerticleAlignment)
			return false;
		if (imageNormal == null) {
			if (other.imageNormal != null)
				return false;
		} else if (!imageNormal.equals(other.imageNormal))
			return false;
		if (imageNormalDpInset == null) {
			if (other.imageNormalDpInset != null)
				return false;
		} else if (!imageNormalDpInset.equals(other.imageNormalDpInset))
			return false;
		if (imageNormalFillMode != other.imageNormalFillMode)
			return false;
		if (imageNormalHorizontalAlignment != other.imageNormalHorizontalAlignment)
			return false;
		if (imageNormalInset == null) {
			if (other.imageNormalInset != null)
				return false;
		} else if (!imageNormalInset.equals(other.imageNormalInset))
			return false;
		if (imageNormalVerticleAlignment != other.imageNormalVerticleAlignment)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (textDpInset == null) {
			if (other.textDpInset != null)
				return false;
		} else if (!textDpInset.equals(other.textDpInset))
			return false;
		if (useRegEx == null) {
			if (other.useRegEx != null)
				return false;
		} else if (!useRegEx.equals(other.useRegEx))
			return false;
		if (verticleAlignment != other.verticleAlignment)
			return false;
		// Reached only when all twenty-one instance fields have matched.
		return true;
	}

}
