package dravarex.gayde.activities;

import android.os.Handler;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import dravarex.gayde.views.GraphicOverlay;

/**
 * Fabrique de trackeurs générant un BarcodeGraphic associé à un code barre.
 * Le BarcodeGraphic peut être modifié pour refléter les changements de l'état du code barre (position du code barre, par exemple)  au sein de son contexte
 * de graphique par le biais du tracé du GraphicTracker délégué.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    /**
     * Shared by every graphic this factory creates; all trackers draw into this same overlay.
     */
    private GraphicOverlay mGraphicOverlay;
    public Handler mHandler;

    /* Construit une instance associée au contexte de graphique donné */
    BarcodeTrackerFactory(GraphicOverlay barcodeGraphicOverlay, Handler handler) {
        mGraphicOverlay = barcodeGraphicOverlay;
        this.mHandler = handler;
    }

    /* Crée une nouvelle instance de trackeur pour le code barre donné. Le tracé est idenfié au contexte de graphique donné en passant dans le délégué */
    @Override
    public Tracker<Barcode> create(Barcode barcode) {

        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay, mHandler);
        return new GraphicTracker<>(mGraphicOverlay, graphic);
    }
}
