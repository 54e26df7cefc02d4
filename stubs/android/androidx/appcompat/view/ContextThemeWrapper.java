/*
 * Stand-in for AndroidX AppCompat's view.ContextThemeWrapper (androidx.appcompat is not served): Glide's
 * DrawableDecoderCompat names it; without the class, loading Glide's decoder fails under Robolectric.
 */
package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

/**
 * A context wrapper with the given theme. The theme is kept as given (resources are not touched
 * here), so an override configuration may still be applied after construction.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper
{
	private final Resources.Theme theme;

	public ContextThemeWrapper(Context base, Resources.Theme theme)
	{
		super(base, 0);
		this.theme = theme;
	}

	@Override
	public Resources.Theme getTheme()
	{
		return theme != null ? theme : super.getTheme();
	}
}
