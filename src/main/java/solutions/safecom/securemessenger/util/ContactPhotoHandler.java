/*
 * Gets the photo of the device contact that has a phone number and shows it on a row icon. The
 * icon method looks in the conversation list's memory cache under the phone number, and on a miss
 * calls the lookup, which finds the first matching contact and opens its photo stream. Only photos
 * found are cached, so a number without a photo is looked up again on every call. The cache is
 * only used while ConversationListActivity has it set.
 */
package solutions.safecom.securemessenger.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import java.io.InputStream;

import solutions.safecom.securemessenger.R;
import solutions.safecom.securemessenger.activities.list.ConversationListActivity;

/**
 * Finds the photo of the device contact that has a given phone number. Thumbnails found are kept
 * in the conversation list's memory cache once that screen has created it.
 */
public class ContactPhotoHandler {

	/**
	 * Shows the contact's thumbnail on the row icon, or the default user icon when there is none,
	 * so a recycled row never keeps another contact's photo.
	 */
	public void getUserImage(Context ctx, String phoneNumber, ImageView icon) {
		Bitmap photo = null;
		// While the cache is null, every call queries the contacts provider.
		if (ConversationListActivity.mListMemoryCache != null) {
			photo = ConversationListActivity.mListMemoryCache.get(phoneNumber);
		}
		if (photo == null) {
			// false asks for the thumbnail.
			photo = getUserImage(ctx, phoneNumber, false);
			if (photo != null && ConversationListActivity.mListMemoryCache != null) {
				ConversationListActivity.mListMemoryCache.put(phoneNumber, photo);
			}
		}
		if (photo != null) {
			icon.setImageBitmap(photo);
		} else {
			// Clearing the bitmap lets the background drawable show.
			icon.setImageBitmap(null);
			icon.setBackgroundResource(R.drawable.ic_user);
		}
	}

	/**
	 * Returns the photo, the full-size one when preferHighres is true, or null when the number
	 * belongs to no device contact or the contact has no photo.
	 */
	public Bitmap getUserImage(Context ctx, String phoneNumber, boolean preferHighres) {
		Cursor cursor = null;
		try {
			ContentResolver cr = ctx.getContentResolver();
			// The number is URL-encoded into the path of the phone lookup filter URI.
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			// Only the contact id is read, and only from the first matching row.
			cursor = cr.query(lookupUri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri, preferHighres);
				if (input != null) {
					// decodeStream returns null when the data cannot be decoded, which the caller
					// handles as no photo.
					Bitmap photo = BitmapFactory.decodeStream(input);
					input.close();
					return photo;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, also after an exception or the early return.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
