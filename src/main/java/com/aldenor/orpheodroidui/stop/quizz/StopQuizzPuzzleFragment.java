package com.aldenor.orpheodroidui.stop.quizz;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/**
 * Quiz stop whose question image (usage quizz_question_image) is cut into pieces, shuffled in a
 * tray; each piece is dragged onto its place on the board, and the result screen opens as a
 * victory once every piece is in place.
 */
public class StopQuizzPuzzleFragment extends StopQuizzFragment {
	private LockableVerticalScrollView scrollView;
	private LockableHorizontallScrollView trayScrollView;
	private LinearLayout board;
	private LinearLayout tray;
	private ProgressBar pg;
	private final List<ImageView> slots = new ArrayList<>();
	private int pieceCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stop_quizz_puzzle, parent, false);
		scrollView = v.findViewById(R.id.stop_quizz_puzzle_scroll);
		questionTextView = v.findViewById(R.id.stop_quizz_puzzle_question);
		pg = v.findViewById(R.id.stop_quizz_puzzle_pg);
		board = v.findViewById(R.id.stop_quizz_puzzle_board);
		trayScrollView = v.findViewById(R.id.stop_quizz_puzzle_tray_scroll);
		tray = v.findViewById(R.id.stop_quizz_puzzle_tray);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		questionTextView.setTextSize(FontSize.subtitle1);
		questionTextView.setTextColor(ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK));
		questionTextView.setText(question);

		Asset image = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image");
		// Without the image the board and tray stay empty and only the progress bar goes.
		if (image == null) {
			pg.setVisibility(View.GONE);
			return;
		}
		AssetPresenter.INSTANCE.loadBitmap(dataPersistence, view.getContext(), image, bitmap -> {
			pg.setVisibility(View.GONE);
			// A failed load also leaves the puzzle unbuilt.
			if (bitmap != null) {
				buildPuzzle(bitmap);
			}
		});
	}

	/**
	 * Cuts the picture into a square grid of pieces: the board gets one empty place per piece,
	 * tagged "1" to n row by row, and the tray the pieces not placed yet, shuffled.
	 */
	private void buildPuzzle(Bitmap bitmap) {
		int side = getResources().getInteger(R.integer.puzzle_pieces_per_side);
		int margin = getResources().getDimensionPixelSize(R.dimen.puzzle_piece_margin);
		int pieceWidth = getResources().getDimensionPixelSize(R.dimen.puzzle_piece_width);
		// Height keeps the picture's aspect ratio: pieces 200 px wide from an 800×600 picture are
		// 150 px high. Multiplying before dividing keeps the integer result exact enough.
		int pieceHeight = pieceWidth * bitmap.getHeight() / bitmap.getWidth();
		// Integer division drops the remainder: a 1000 px wide picture with 3 per side gives 333
		// px cuts, so its last pixel column is in no piece. The picture must be at least side
		// pixels each way, since createBitmap rejects a zero size.
		int cutWidth = bitmap.getWidth() / side;
		int cutHeight = bitmap.getHeight() / side;
		pieceCount = side * side;

		List<ImageView> pieces = new ArrayList<>();
		for (int row = 0; row < side; row++) {
			LinearLayout boardRow = new LinearLayout(board.getContext());
			boardRow.setOrientation(LinearLayout.HORIZONTAL);
			board.addView(boardRow);
			for (int column = 0; column < side; column++) {
				// Tags number places row by row from 1: with 3 per side, row 1 column 2 gets "6".
				// A piece and its place share the tag, and the drop check compares them.
				String tag = String.valueOf(row * side + column + 1);
				Bitmap pieceBitmap = Bitmap.createBitmap(bitmap, column * cutWidth, row * cutHeight, cutWidth, cutHeight);

				ImageView slot = newPieceView(pieceWidth, pieceHeight, margin, tag);
				slot.setBackgroundColor(getResources().getColor(R.color.puzzle_slot_bg));
				boardRow.addView(slot);
				slots.add(slot);

				// A piece already placed before a recreation goes straight to its place.
				if (answers.get(tag) != null && answers.get(tag)) {
					slot.setImageBitmap(pieceBitmap);
					continue;
				}
				ImageView piece = newPieceView(pieceWidth, pieceHeight, margin, tag);
				piece.setImageBitmap(pieceBitmap);
				piece.setOnTouchListener(newDragListener());
				pieces.add(piece);
			}
		}

		// Shuffled so the tray order does not give away the board order.
		Collections.shuffle(pieces);
		for (ImageView piece : pieces) {
			tray.addView(piece);
		}
	}

	private ImageView newPieceView(int width, int height, int margin, String tag) {
		ImageView view = new ImageView(board.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(margin, margin, margin, margin);
		view.setLayoutParams(params);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setTag(tag);
		return view;
	}

	/**
	 * A vertical move starts the drag: the scroll views are locked and the piece follows the
	 * finger until it is dropped.
	 */
	private DraggableViewTouchListener newDragListener() {
		DraggableViewTouchListener listener = new DraggableViewTouchListener();
		listener.setOnStartDragListener(piece -> {
			scrollView.setScrollingEnabled(false);
			trayScrollView.setScrollingEnabled(false);
			// Raises the dragged piece 8 dp so it draws over the other pieces; at density 2 that
			// is 16 px.
			piece.setTranslationZ(piece.getResources().getDisplayMetrics().density * 8);
			return Unit.INSTANCE;
		});
		listener.setOnDragListener((piece, event) -> {
			// The piece's centre follows the finger.
			int[] location = new int[2];
			piece.getLocationOnScreen(location);
			// The on-screen location includes the current translation, so subtracting it gives the
			// untranslated origin the new translation is measured from.
			float left = location[0] - piece.getTranslationX();
			float top = location[1] - piece.getTranslationY();
			piece.setTranslationX(event.getRawX() - left - piece.getWidth() / 2f);
			piece.setTranslationY(event.getRawY() - top - piece.getHeight() / 2f);
			return Unit.INSTANCE;
		});
		listener.setOnDropListener((piece, event) -> {
			scrollView.setScrollingEnabled(true);
			trayScrollView.setScrollingEnabled(true);
			onPieceDropped(piece, event);
			return Unit.INSTANCE;
		});
		return listener;
	}

	/**
	 * A piece dropped on its own place stays there; anywhere else it goes back to the tray.
	 */
	private void onPieceDropped(View piece, MotionEvent event) {
		ImageView slot = slotAt((int) event.getRawX(), (int) event.getRawY());
		if (slot == null || !slot.getTag().equals(piece.getTag())) {
			// Z goes back to 0 as well, so the piece no longer draws over the others in the tray.
			piece.setTranslationX(0);
			piece.setTranslationY(0);
			piece.setTranslationZ(0);
			return;
		}
		slot.setImageDrawable(((ImageView) piece).getDrawable());
		// Once out of the tray the piece no longer gets touches, so a placed piece can't be
		// dragged again.
		tray.removeView(piece);
		answers.put((String) piece.getTag(), true);

		// Each tag is put once, so the victory comes when answers holds one entry per piece.
		if (answers.size() == pieceCount) {
			startAnswerActivity(true);
		}
	}

	/**
	 * Hit test in screen coordinates, matching getRawX and getRawY; the first slot holding the
	 * point wins. Returns null outside every slot, such as over the tray.
	 */
	private ImageView slotAt(int x, int y) {
		int[] location = new int[2];
		for (ImageView slot : slots) {
			slot.getLocationOnScreen(location);
			Rect bounds = new Rect(location[0], location[1], location[0] + slot.getWidth(), location[1] + slot.getHeight());
			if (bounds.contains(x, y)) {
				return slot;
			}
		}
		return null;
	}
}
