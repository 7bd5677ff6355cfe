/*
 * Resolves img source names in Html text to drawable resources of the app's own package, sized to
 * their intrinsic dimensions.
 */
package sylelor.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

public class ResourceImageGetter implements Html.ImageGetter{
	private Context mContext = null;

	public ResourceImageGetter(Context context){
		mContext = context;
	}
	@Override
	public Drawable getDrawable(String source) {
		Drawable drawable = null;
		Resources res = mContext.getResources();
		int id = res.getIdentifier(source, "drawable", mContext.getPackageName());
	  try {
		  drawable = res.getDrawable(id);
		  drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	  } catch (Exception e) {
		// An unknown name or a load failure yields a 1x1 black drawable, so the caller never
		// receives null.
		drawable = new ColorDrawable(Color.BLACK);
		drawable.setBounds(0, 0, 1, 1);
	
	  }
	  return drawable;  
	}
}
