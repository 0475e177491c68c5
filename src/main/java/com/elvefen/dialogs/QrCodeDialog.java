/*
 * Shows a text as a QR code image, with a button that copies the same text to the clipboard.
 * setupLayout takes the text from the arguments, strips the prefix constant, wires the copy
 * button, then renders the QR code into the image view. The positive button runs an empty
 * tryApply, so only the close button dismisses.
 */
package com.elvefen.dialogs;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.elvefen.R;

/**
 * Qr Code dialog
 */
public class QrCodeDialog extends InfoDialogBase {

	private static final String DIALOG_PARAM_QR_CODE = "DIALOG_PARAM_QR_CODE";
	private Button copyToClipBoardBtn = null;
	private ImageView qrCodeIV = null;
	/**
	 * Removed from the argument text before it is shown or copied; String.replace drops every
	 * occurrence, not only a leading one.
	 */
	private final String ACTIVATION_CODE = "SamanActivationCode:";

	public static QrCodeDialog newInstance(String qrCodeText) {
		QrCodeDialog dialog = new QrCodeDialog();

		Bundle args = new Bundle();
		args.putString(DIALOG_PARAM_QR_CODE, qrCodeText);
		dialog.setArguments(args);

		return dialog;
	}

	public void generateQrCode(String qrCodeText){
		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		try {
			// Encodes at 500 by 500 pixels. Any encoding failure is logged and leaves the image
			// view unchanged.
			BitMatrix bitMatrix = multiFormatWriter.encode(qrCodeText, BarcodeFormat.QR_CODE, 500,500);
			BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
			Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
			qrCodeIV.setImageBitmap(bitmap);
		} catch (Exception e) {
			Log.e("Tag", e.toString());
		}
	}

	@Override
	protected int getDialogLayoutId() {
		return R.layout.dialog_register_with_qrcode;
	}

	@Override
	protected void tryApply() {
	}

	@Override
	protected int getPositiveButtonResourceId() {
		// Paired with the empty tryApply, so a click on this button neither reports anything nor
		// dismisses.
		return R.string.empty;
	}

	@Override
	protected int getNegativeButtonResourceId() {
		return R.string.close;
	}

	// Initialization
	@Override
	protected void setupLayout(View view, Bundle savedInstanceState) {
		Bundle args = getArguments();
		String codeWithPrefix = args.getString(DIALOG_PARAM_QR_CODE);
		final String qrCodeText = codeWithPrefix.replace(ACTIVATION_CODE, "");

		copyToClipBoardBtn = view.findViewById(R.id.copy_to_clipboard);
		copyToClipBoardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cbManager = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
				ClipData clipData = ClipData.newPlainText("qrCode", qrCodeText);
				cbManager.setPrimaryClip(clipData);
				Toast.makeText(getContext(), getString(R.string.copy_qrcode_to_clipboard), Toast.LENGTH_LONG).show();
			}
		});

		// Must be assigned before generateQrCode, which writes the bitmap into it.
		qrCodeIV = view.findViewById(R.id.idIVQrcode);
		generateQrCode(qrCodeText);
	}
}
