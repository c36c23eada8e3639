// Stand-in for the Android support library's NotificationCompat (support-v4): the Builder and the
// three styles this code uses, handed on to the framework's Notification.Builder and styles.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder b;

		public Builder(Context context) {
			// Each call goes straight to Notification.Builder, so setColor and setVisibility need
			// API 21 in this stub. The support library skips what an older platform lacks.
			b = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }

		public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }

		public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }

		public Builder setLargeIcon(Bitmap icon) { b.setLargeIcon(icon); return this; }

		public Builder setPriority(int priority) { b.setPriority(priority); return this; }

		public Builder setVisibility(int visibility) { b.setVisibility(visibility); return this; }

		public Builder setColor(int argb) { b.setColor(argb); return this; }

		public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }

		public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }

		/**
		 * A null style throws NullPointerException in this stub, unlike the support library, whose
		 * setStyle accepts null.
		 */
		public Builder setStyle(Style style) { b.setStyle(style.style); return this; }

		public Notification build() { return b.build(); }
	}

	public static abstract class Style {
		final Notification.Style style;

		Style(Notification.Style style) {
			this.style = style;
		}
	}

	public static class BigTextStyle extends Style {
		private final Notification.BigTextStyle s;

		public BigTextStyle() {
			this(new Notification.BigTextStyle());
		}

		private BigTextStyle(Notification.BigTextStyle s) {
			super(s);
			this.s = s;
		}

		public BigTextStyle bigText(CharSequence text) { s.bigText(text); return this; }

		public BigTextStyle setBigContentTitle(CharSequence title) { s.setBigContentTitle(title); return this; }

		public BigTextStyle setSummaryText(CharSequence text) { s.setSummaryText(text); return this; }
	}

	public static class BigPictureStyle extends Style {
		private final Notification.BigPictureStyle s;

		public BigPictureStyle() {
			this(new Notification.BigPictureStyle());
		}

		private BigPictureStyle(Notification.BigPictureStyle s) {
			super(s);
			this.s = s;
		}

		public BigPictureStyle bigPicture(Bitmap picture) { s.bigPicture(picture); return this; }

		public BigPictureStyle setBigContentTitle(CharSequence title) { s.setBigContentTitle(title); return this; }

		public BigPictureStyle setSummaryText(CharSequence text) { s.setSummaryText(text); return this; }
	}

	public static class InboxStyle extends Style {
		private final Notification.InboxStyle s;

		public InboxStyle() {
			this(new Notification.InboxStyle());
		}

		private InboxStyle(Notification.InboxStyle s) {
			super(s);
			this.s = s;
		}

		public InboxStyle addLine(CharSequence line) { s.addLine(line); return this; }

		public InboxStyle setBigContentTitle(CharSequence title) { s.setBigContentTitle(title); return this; }

		public InboxStyle setSummaryText(CharSequence text) { s.setSummaryText(text); return this; }
	}
}
