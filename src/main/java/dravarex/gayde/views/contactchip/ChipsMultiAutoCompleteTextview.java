package dravarex.gayde.views.contactchip;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import dravarex.gayde.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Field of invited people. Its text is the comma-terminated user ids ("u1,u2,"), which is what
 * the screen sends; setChips() only draws each id as a chip with the person's name.
 */
public class ChipsMultiAutoCompleteTextview extends MultiAutoCompleteTextView {

    /**
     * Kept in a field so replaceText finds the token start by the same comma rule that splits the
     * text.
     */
    private final Tokenizer tokenizer = new CommaTokenizer();

    public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(tokenizer);
    }

    /**
     * Picking a suggestion removes the typed search text and inserts nothing: the screen's item
     * listener appends the picked user's id.
     */
    @Override
    protected void replaceText(CharSequence text) {
        Editable editable = getText();
        int end = getSelectionEnd();
        // Deletes from the start of the current token to the cursor. With "u1,An|" only "An" goes,
        // leaving "u1," for the listener to append to.
        editable.delete(tokenizer.findTokenStart(editable, end), end);
    }

    /**
     * Covers each comma-terminated id of the text with a chip showing the person's name, and puts
     * the cursor after the last one.
     */
    public void setChips() {
        Editable editable = getText();
        // Old chips are removed first, so calling setChips again does not stack a second span over
        // an id.
        for (ImageSpan chip : editable.getSpans(0, editable.length(), ImageSpan.class)) {
            editable.removeSpan(chip);
        }
        String text = editable.toString();
        int start = 0;
        int comma;
        // Only comma-terminated ids are covered. Text after the last comma, such as a search being
        // typed, stays plain.
        while ((comma = text.indexOf(',', start)) >= 0) {
            String id = text.substring(start, comma).trim();
            // Empty or blank pieces, as in ",," or ", ,", get no chip.
            if (id.length() > 0) {
                // The span covers the id and its comma (comma + 1), so the chip hides the
                // separator. Exclusive at both ends, so text typed right beside a chip stays
                // outside it.
                editable.setSpan(new ImageSpan(getContext(), chipBitmap(nameOf(id))), start, comma + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = comma + 1;
        }
        setSelection(editable.length());
    }

    /**
     * The person's name from the suggestions (users table: _id, URL-encoded NAME); the id itself
     * when the person is not there.
     */
    private String nameOf(String id) {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof CursorAdapter) {
            Cursor c = ((CursorAdapter) adapter).getCursor();
            if (c != null && c.moveToFirst()) {
                do {
                    if (id.equals(c.getString(c.getColumnIndex("_id")))) {
                        try {
                            // NAME is stored URL-encoded, so "Rui+Costa" is shown as "Rui Costa".
                            return URLDecoder.decode(c.getString(c.getColumnIndex("NAME")), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                } while (c.moveToNext());
            }
        }
        // With no cursor adapter, no cursor or no matching row, the chip shows the bare id.
        return id;
    }

    /**
     * A rounded label in the app's colour with the text in white, one line high.
     */
    private Bitmap chipBitmap(String label) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(getTextSize());
        // The chip is at least as tall as the text itself, even if the line height is smaller.
        int height = Math.max(getLineHeight(), Math.round(getTextSize()));
        int padding = height / 2;
        // Half the height is padding on each side. With height 48 and a label 100 px wide, padding
        // is 24 and width 148.
        int width = (int) paint.measureText(label) + 2 * padding;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(getResources().getColor(R.color.apptheme_primary));
        // A corner radius of half the height gives fully round ends.
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 2f, height / 2f, paint);
        paint.setColor(getResources().getColor(R.color.White));
        // ascent is negative, so this baseline puts the glyphs' middle on the chip's middle line.
        canvas.drawText(label, padding, height / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }
}
