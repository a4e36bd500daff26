/*
 * Holds a chip's title, user id and image, and toString shows the title.
 */
package dravarex.gayde.views.contactchip;

import android.graphics.Bitmap;

public class ChipsItem {
	private String title;
	private String idUser;
	private Bitmap image;

	public ChipsItem() {}
	
	public ChipsItem(String title, Bitmap image, String idUser) {
		this.title = title;
		this.idUser = idUser;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	/**
	 * getId and setId read and write the idUser field.
	 */
	public String getId() {
		return idUser;
	}

	public void setId(String id) {
		this.idUser = id;
	}
	
	/**
	 * Returns null when no title was set, as after the empty constructor.
	 */
	@Override
	public String toString() {
		return getTitle();
	}
}
