/*
 * Shows the stored audio list in a RecyclerView and lets the user play, pause, seek, rename,
 * delete or pick an item, handing the pick back to the host activity as a result. The
 * fragment-scoped AudioViewModel owns the list and the playback state. Row actions flow from the
 * adapter's listener into the view model, and changes to the view model's observable list flow
 * back through a list callback into adapter updates. The rename and delete dialogs are built on
 * first use and then reused, and the view model remembers which item each dialog acts on. The
 * callback is registered in onCreateView and removed in onDestroyView, and playback is stopped in
 * onStop.
 */
package cn.norvofen.bigcaption.activities.chooseaudio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableList;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.choosevideo.ChooseVideoActivity;
import cn.norvofen.bigcaption.adapters.AudioAdapter;
import cn.norvofen.bigcaption.extendview.TipsDialog;
import cn.norvofen.bigcaption.models.item.AudioItem;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;

public class ChooseAudioFragment extends Fragment {

	private static final String TAG = ChooseAudioFragment.class.getSimpleName();
	private Dialog renameDialog;
	private TipsDialog deleteDialog;
	private AudioAdapter audioAdapter;
	private AudioViewModel viewModel;
	/**
	 * Registered on the view model's list in onCreateView and removed in onDestroyView; null once
	 * removed.
	 */
	private ObservableList.OnListChangedCallback<ObservableList<AudioItem>> listCallback;

	private void createRenameDialog() {
		if (getContext() == null) {
			return;
		}
		renameDialog = new Dialog(getContext(), R.style.tips_dialog);
		renameDialog.setContentView(R.layout.dialog_change_audio_name);
		renameDialog.setCanceledOnTouchOutside(false);
		renameDialog.findViewById(R.id.tv_cancel).setOnClickListener(this::onRenameCancel);
		renameDialog.findViewById(R.id.iv_cancel).setOnClickListener(this::onRenameClose);
		final EditText etAudioName = renameDialog.findViewById(R.id.et_audio_name);
		// The confirm handler reads the name field captured here at click time, so whatever was
		// typed is what reaches the view model.
		renameDialog.findViewById(R.id.tv_confirm).setOnClickListener(v -> onRenameConfirm(etAudioName, v));
		etAudioName.setOnEditorActionListener(ChooseAudioFragment::isEnterKey);
	}

	private void createDeleteDialog() {
		if (getActivity() == null) {
			return;
		}
		deleteDialog = new TipsDialog(getActivity(), R.layout.dialog_warm_tips_with_cancel);
		deleteDialog.setCancelable(false);

		deleteDialog.setLeftText(R.string.cancel);
		deleteDialog.setRightText(R.string.confirm);

		deleteDialog.setCloseOnClickListener(this::onDeleteClose);
		deleteDialog.setRightOnClickListener(this::onDeleteConfirm);
		TextView tv_warn_title = deleteDialog.findViewById(R.id.tv_warning_title);
		tv_warn_title.setTypeface(null, Typeface.BOLD);
		//标题
		tv_warn_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPx(21));
		//提示语句
		SpannableString ss = new SpannableString(getString(R.string.tips_delete_audio));
		// Bold, colour and size spans all cover characters 0 to 10 of the tip text, so that string
		// must be at least ten characters long or setSpan throws.
		ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorTextViewFont)), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new AbsoluteSizeSpan((int) DisplayUtils.dpToPxFloat(19.3f)), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		deleteDialog.setContent(ss);

		deleteDialog.setLeftOnClickListener(this::onDeleteCancel);
		//dialog
		View parent = deleteDialog.findViewById(R.id.layout_warm_parent);
		ViewGroup.LayoutParams lp = parent.getLayoutParams();
		// Gives the dialog's root layout a fixed 300 by 205 dp size, converted to pixels for the
		// current screen density.
		lp.width = DisplayUtils.dpToPx(300);
		lp.height = DisplayUtils.dpToPx(205);
		parent.setLayoutParams(lp);
	}

	private void setupRecyclerView(RecyclerView recyclerView) {
		// The adapter is given the view model's observable list itself, so it reads the same items
		// that the list callback reports changes for.
		audioAdapter = new AudioAdapter(viewModel.getAudioItems());
		recyclerView.setAdapter(audioAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		audioAdapter.setListener(new AudioAdapter.AudioActionListener() {
			@Override
			public void onPlay(AudioItem item) {
				viewModel.play(item);
			}

			@Override
			public void onDelete(AudioItem item) {
				if (deleteDialog == null) {
					createDeleteDialog();
				}
				// The item is stored before the dialog is shown, because onDeleteConfirm deletes
				// whatever the view model holds as selected.
				viewModel.setItemToDelete(item);
				deleteDialog.show();
			}

			@Override
			public void onSeek(AudioItem item, long progress) {
				viewModel.seekTo(item, progress);
			}

			@Override
			public void onRename(AudioItem item) {
				viewModel.setItemToRename(item);
				if (renameDialog == null) {
					createRenameDialog();
				}
				WindowUtils.ignoreIfEmpty("showRenameWin");
				((EditText) renameDialog.findViewById(R.id.et_audio_name)).setText(item.getAudioName());
				renameDialog.show();
			}

			@Override
			public void onPause(AudioItem item) {
				viewModel.stopPlaying(item);
			}

			@Override
			public void onUse(AudioItem item) {
				if (item == null || getActivity() == null) {
					return;
				}
				Intent intent = new Intent().putExtra(
					ChooseAudioActivity.EXTRA_AUDIO_PATH, item.getAudioPath());
				// Duration is added only when positive, so a receiver must cope with the extra
				// being absent, for example for an item whose duration is 0.
				if (item.getDuration() > 0L) {
					intent.putExtra(ChooseAudioActivity.EXTRA_AUDIO_DURATION, item.getDuration());
				}
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});
		recyclerView.setItemAnimator(null);
	}

	// 重命名相关操作

	private void onRenameCancel(View v) {
		renameDialog.dismiss();
	}

	private void onRenameClose(View v) {
		renameDialog.dismiss();
	}

	private void onRenameConfirm(EditText etAudioName, View v) {
		WindowUtils.ignoreIfEmpty("clickConfirmRenameBtn");
		// renameAudio acts on the item stored in onRename; on false the dialog stays open with the
		// typed text so the user can try again.
		if (viewModel.renameAudio(etAudioName.getText())) {
			renameDialog.dismiss();
		} else {
			Toast.makeText(getContext(), R.string.toast_rename_failed,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returning true marks the action as handled, so Enter key events are consumed here; every
	 * other action returns false and gets the default handling.
	 */
	private static boolean isEnterKey(TextView v, int actionId, KeyEvent event) {
		// IME actions deliver no key event
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			return true;
		} else {
			return false;
		}
	}

	// 删除相关操作

	private void onDeleteClose(View v) {
		deleteDialog.dismiss();
	}

	private void onDeleteConfirm(View v) {
		WindowUtils.ignoreIfEmpty("clickConfirmDeleteBtn");
		// Dismisses first, then deletes the item that onDelete stored in the view model.
		deleteDialog.dismiss();
		viewModel.deleteSelectedItem();
	}

	private void onDeleteCancel(View v) {
		deleteDialog.dismiss();
	}

	private void onExtractMusicClick(View v) {
		if (null == getActivity()) {
			return;
		}
		WindowUtils.ignoreIfEmpty("clickExtractMusicFromVideo");
		Intent toVideo = new Intent(getContext(), ChooseVideoActivity.class);
		// With FORWARD_RESULT, the result set by the video screen goes to the activity that
		// started this one, which is why this activity can finish at once.
		toVideo.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		toVideo.putExtra("EXTRA_PURPOSE", 4);
		startActivity(toVideo);
		getActivity().finish();
	}

	public static ChooseAudioFragment newInstance() {
		return new ChooseAudioFragment();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.choose_audio_fragment,
				container,
				false);

		final RecyclerView recyclerView = root.findViewById(
			R.id.recycle_view_audio);

		// Scoped to this fragment, so the same view model and list come back when the view is
		// recreated, while the list is still reloaded on every view creation.
		viewModel = new ViewModelProvider(this).get(AudioViewModel.class);
		viewModel.loadAudioList(getContext());

		// Must follow the view model lookup, because the adapter and its listener both use
		// viewModel.
		setupRecyclerView(recyclerView);

		listCallback = new ObservableList.OnListChangedCallback<ObservableList<AudioItem>>() {
			@Override
			public void onChanged(ObservableList<AudioItem> sender) {
				audioAdapter.refreshPlaying();
			}

			@Override
			public void onItemRangeChanged(ObservableList<AudioItem> sender,
										   int positionStart,
										   int itemCount) {
				// A single changed row gets a targeted update with its own holder and the next
				// row's holder, or null when it is the last row: with 5 items and positionStart 4,
				// 5 > 5 is false, so null is passed. Wider changes fall back to refreshPlaying.
				if (itemCount == 1) {
					audioAdapter.updatePlayingItem(positionStart,
							recyclerView.findViewHolderForAdapterPosition(positionStart),
							audioAdapter.getItemCount() > positionStart + 1 ?
									recyclerView.findViewHolderForAdapterPosition(positionStart + 1) : null);
				} else {
					audioAdapter.refreshPlaying();
				}
			}

			@Override
			public void onItemRangeInserted(ObservableList<AudioItem> sender,
											int positionStart,
											int itemCount) {
				audioAdapter.notifyItemRangeInserted(positionStart, itemCount);
			}

			@Override
			public void onItemRangeMoved(ObservableList<AudioItem> sender,
										 int fromPosition,
										 int toPosition,
										 int itemCount) {
			}

			@Override
			public void onItemRangeRemoved(ObservableList<AudioItem> sender,
										   int positionStart,
										   int itemCount) {
				audioAdapter.onItemsRemoved(positionStart, itemCount);
			}
		};
		// Attached only after setupRecyclerView, because the callback calls audioAdapter, which is
		// null until then.
		viewModel.getAudioItems().addOnListChangedCallback(listCallback);

		root.findViewById(R.id.tv_choose_audio_from_video).setOnClickListener(this::onExtractMusicClick);
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (listCallback != null) {
			// Detaches the callback so the list, which lives in the longer-lived view model, stops
			// calling into the destroyed view's adapter and RecyclerView.
			viewModel.getAudioItems().removeOnListChangedCallback(listCallback);
			listCallback = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Playback is halted whenever the fragment stops, and that item's play state is then
		// reset.
		if (viewModel.getPlayingItem() != null) {
			viewModel.stopPlaying(viewModel.getPlayingItem());
			viewModel.resetPlayState(viewModel.getPlayingItem());
		}
	}
}
