package dravarex.gayde.views.contactchip;

import android.graphics.Bitmap;

/**
 * Chip data for one contact.
 */
public class ChipsItem {
	private String title;
	private String idUser;
	/**
	 * Holds a decoded Bitmap despite the name.
	 */
	private Bitmap imageBase64;

	/**
	 * Leaves all fields null, so toString may return null.
	 */
	public ChipsItem() {}
	
	public ChipsItem(String title, Bitmap imageBase64, String idUser) {
		this.title = title;
		this.idUser = idUser;
		this.imageBase64 = imageBase64;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Bitmap getImage() {
		return imageBase64;
	}

	public void setImage(Bitmap image) {
		this.imageBase64 = image;
	}

	public String getId() {
		return idUser;
	}

	public void setId(String id) {
		this.idUser = id;
	}
	
	/**
	 * Returns the title, so text views show the contact name.
	 */
	@Override
	public String toString() {
		return getTitle();
	}
}
