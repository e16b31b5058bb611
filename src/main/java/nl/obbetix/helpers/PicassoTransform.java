package nl.obbetix.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;

import com.squareup.picasso.Transformation;

public abstract class PicassoTransform
{
	/**
	 * Picasso transformation that rounds the corners of the image. The radius is in dp.
	 */
	public static class RoundedCornersTransformation implements Transformation
	{
		private final float radius;

		public RoundedCornersTransformation( Context context, float radius )
		{
			this.radius = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, radius,
			                                         context.getResources().getDisplayMetrics() );
		}

		@Override
		public Bitmap transform( Bitmap source )
		{
			Bitmap output = Bitmap.createBitmap( source.getWidth(), source.getHeight(),
			                                     Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas( output );

			Paint paint = new Paint();
			paint.setAntiAlias( true );
			paint.setShader( new BitmapShader( source, Shader.TileMode.CLAMP,
			                                   Shader.TileMode.CLAMP ) );
			canvas.drawRoundRect( new RectF( 0, 0, source.getWidth(), source.getHeight() ),
			                      radius, radius, paint );

			// Picasso requires the source to be recycled when a new bitmap is returned.
			source.recycle();
			return output;
		}

		@Override
		public String key()
		{
			return "rounded_corners(radius=" + radius + ")";
		}
	}
}
