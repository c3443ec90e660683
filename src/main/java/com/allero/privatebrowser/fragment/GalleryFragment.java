/*
 * Shows one album's media in a grid and runs bulk actions on the items selected in it: share,
 * export, delete, copy, move, and adding new media through the encryption service. The album loads
 * asynchronously from the NoSQL store in fetchAlbumAndUpdate. retrievedAlbum then rebuilds the
 * adapter through updateGallery, runs any pending retrieveRunnable, and passes the album to the
 * host if it implements GalleryUpdateListener. Most actions snapshot the adapter's selection,
 * start a background task or save the album, then call updateGallery with PickerMode.NONE to leave
 * selection mode. Local broadcast receivers registered in onResume and removed in onPause drive an
 * encryption progress dialog and refetch the album when encryption finishes, and download manager
 * notifications also trigger refetches.
 */
package com.allero.privatebrowser.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allero.privatebrowser.Application;
import com.allero.privatebrowser.Constants;
import com.allero.privatebrowser.R;
import com.allero.privatebrowser.activity.BaseActivity;
import com.allero.privatebrowser.activity.GalleryPagerActivity;
import com.allero.privatebrowser.activity.NativeAdInterstitialActivity;
import com.allero.privatebrowser.adapter.GalleryAdapter;
import com.allero.privatebrowser.domain.Tracker;
import com.allero.privatebrowser.model.Album;
import com.allero.privatebrowser.model.MediaFile;
import com.allero.privatebrowser.service.EncryptionService;
import com.allero.privatebrowser.task.CopyMediaTask;
import com.allero.privatebrowser.task.DeleteMediaTask;
import com.allero.privatebrowser.task.ExportMediaTask;
import com.allero.privatebrowser.task.ShareMediaTask;
import com.allero.privatebrowser.toolbox.DownloadManager;
import com.allero.privatebrowser.util.UiUtils;
import com.allero.privatebrowser.util.Utils;
import com.colintmiller.simplenosql.NoSQL;
import com.colintmiller.simplenosql.NoSQLEntity;
import com.colintmiller.simplenosql.OperationObserver;
import com.colintmiller.simplenosql.RetrievalCallback;
import com.github.browep.dsdi.DependencySupplier;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener;

import java.io.File;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

import timber.log.Timber;

public class GalleryFragment extends Fragment implements View.OnClickListener, GalleryAdapter.ItemSelectedListener,
		Observer {

	public static final String TAG = GalleryFragment.class.getCanonicalName();
	/**
	 * Request code for the media pager; onActivityResult refetches the album when the pager
	 * returns MEDIA_UPDATED.
	 */
	public static final int SHOW_GALLERY = 101;
	/**
	 * Request code whose result, when it equals Application.MEDIA_UPDATED_RESULT_CODE, makes
	 * onActivityResult refetch the album.
	 */
	public static final int EDIT_ALBUM_INFO = 104;
	/**
	 * Shared by the move and copy album pickers; copyToSelectedAlbum and moveSelectedToAlbum find
	 * the open picker by this tag to dismiss it.
	 */
	public static final String DIALOG_TAG = "dialog";
	/**
	 * Lets the encryption receivers find the one progress dialog already shown instead of stacking
	 * new ones.
	 */
	public static final String ENCRYPTION_DIALOG_TAG = "encryption_dialog";
	private RecyclerView mRecyclerView;
	/**
	 * Replaced with a new instance on every updateGallery call, so the current selection lives
	 * only in the newest adapter.
	 */
	private GalleryAdapter mAdapter;
	@Inject
	DownloadManager downloadManager;
	@Inject
	Tracker tracker;
	/**
	 * Stays null until a retrieval callback assigns it; onActivityResult defers its work while it
	 * is null.
	 */
	private Album album;
	private View rootView;
	/**
	 * One pending action that retrievedAlbum runs after the next album load; a later assignment
	 * replaces any earlier one.
	 */
	private Runnable retrieveRunnable;
	/**
	 * The three receivers are recreated on each onResume and unregistered on each onPause.
	 */
	private BroadcastReceiver progressBroadcastReceiver;
	private BroadcastReceiver finishBroadcastReceiver;
	private BroadcastReceiver failureBroadcastReceiver;
	// temporary files prepared for sharing, deleted once sharing returns
	private List<File> sharedFiles = new LinkedList<>();

	/**
	 * Opens the album picker with the current album id and no title argument, unlike the copy menu
	 * item, which also passes a title.
	 */
	private void doMove() {
		DialogFragment dialogFragment = new GalleryListDialogFragment();
		Bundle args = new Bundle();
		args.putString("album_id", album.getId());
		dialogFragment.setArguments(args);
		dialogFragment.show(getFragmentManager(), DIALOG_TAG);
	}

	private void doOnAttach() {
		((DependencySupplier.CanInject) getActivity().getApplicationContext()).inject(this);
	}

	private void doShare() {
		// Snapshot taken before the task starts, so rebuilding the adapter later does not change
		// what gets shared.
		final List<MediaFile> selectedMediaFiles = getSelectedMediaFiles();

		final ProgressDialog progressDialog = UiUtils
				.createProgressDialog(getActivity(), getActivity().getString(R.string.prepping_files));
		progressDialog.show();
		ShareMediaTask task = new ShareMediaTask(getActivity(), GalleryFragment.this) {
			@Override
			protected void onPostExecute(List<File> files) {
				super.onPostExecute(files);
				progressDialog.dismiss();
				// Returned temp files are kept so the SHARE_MEDIA_REQUEST_CODE branch of
				// onActivityResult can delete them when sharing returns.
				sharedFiles.addAll(files);
				updateGallery(GalleryAdapter.PickerMode.NONE);
			}

			@Override
			protected void onProgressUpdate(BigDecimal... values) {
				BigDecimal current = values[0];
				// The task reports a fraction; for example 0.375 times 100 is 37.500, and intValue
				// truncates it to 37 percent.
				progressDialog.setProgress(current.multiply(new BigDecimal(100)).intValue());
			}
		};
		task.execute(selectedMediaFiles.toArray(new MediaFile[selectedMediaFiles.size()]));
		// The event value is the number of selected files.
		tracker.trackEvent("album", "share", null,
				(long) selectedMediaFiles.size());
	}

	/**
	 * Start the encryption service for the given media.
	 */
	private void encryptMedia(List<Uri> uris) {
		Timber.v("starting EncryptionService");
		// The album id tells the service which album receives the media, and the Uris go as
		// strings because the extra is a String array; the service starts even for an empty list.
		Intent intent = new Intent(getActivity(), EncryptionService.class);
		intent.putExtra("album_id", album.getId());
		List<String> stringUris = new LinkedList<>();
		for (Uri uri : uris) {
			stringUris.add(uri.toString());
		}
		intent.putExtra("uris", stringUris.toArray(new String[stringUris.size()]));
		getActivity().startService(intent);
	}

	/**
	 * Launch an async task to copy the selected photos from our albums to a single folder on external storage.
	 *
	 * @return true if a task was launched
	 */
	private boolean exportSelectedMedia() {
		// With nothing selected, no task starts and the gallery just leaves selection mode; the
		// caller ignores the return value.
		if (!mAdapter.getSelected().isEmpty()) {
			final List<MediaFile> selectedMediaFiles = getSelectedMediaFiles();

			final ProgressDialog progressDialog = UiUtils
					.createProgressDialog(getActivity(), getString(R.string.exporting_media));
			progressDialog.show();
			new ExportMediaTask(getActivity()) {
				@Override
				protected void onPostExecute(List<MediaFile> mediaFiles) {
					// The host is told first, then the adapter is rebuilt with the album it holds.
					if (getActivity() instanceof GalleryUpdateListener) {
						((GalleryUpdateListener)getActivity()).onGalleryFetch(album);
					}
					updateGallery(GalleryAdapter.PickerMode.NONE);
					progressDialog.dismiss();
					// The snackbar is skipped when the activity is finishing or destroyed; the
					// cast expects the host to be a BaseActivity, and an empty result list shows
					// the problem message.
					if (!(getActivity().isFinishing() || ((BaseActivity) getActivity()).isDestroyed())) {
						if (!mediaFiles.isEmpty()) {
							Snackbar.make(mRecyclerView, R.string.media_exported_successfully, Snackbar.LENGTH_SHORT)
									.show();
						} else {
							Snackbar.make(mRecyclerView, R.string.issues_exporting_media, Snackbar.LENGTH_SHORT)
									.show();
						}
					}
				}

				@Override
				protected void onProgressUpdate(BigDecimal... values) {
					BigDecimal current = values[0];
					progressDialog.setProgress(current.multiply(new BigDecimal(100)).intValue());
				}
			}.execute(selectedMediaFiles.toArray(new MediaFile[selectedMediaFiles.size()]));
			return true;
		} else {
			updateGallery(GalleryAdapter.PickerMode.NONE);
			return false;
		}
	}

	private void fetchAlbumAndUpdate() {
		Timber.v("fetchAlbumAndUpdate");
		String galleryId = getArguments().getString("gallery_id");
		// This special id means the downloads album: every album is fetched and the first one
		// flagged isDownloads is used.
		if ("download_gallery_id".equals(galleryId)) {
			Application.getAlbumQueryBuilder()
					.retrieve(new RetrievalCallback<Album>() {
						@Override
						public void retrievedResults(List<NoSQLEntity<Album>> list) {
							for (NoSQLEntity<Album> entity : list) {
								Album loadedAlbum = entity.getData();
								if (loadedAlbum.isDownloads()) {
									album = loadedAlbum;
									retrievedAlbum();
									break;
								}
							}
							// iterated through all of the albums and didn't find the downloads album
							if (album == null) {
								Timber.e("did not retrieve the downloads album");
							}
						}
					});
		} else {
			// Any other id is fetched directly by entity id in the app bucket.
			NoSQL.with(getActivity()).using(Album.class).bucketId(Application.getBucketId())
					.entityId(galleryId)
					.retrieve(new RetrievalCallback<Album>() {
						@Override
						public void retrievedResults(List<NoSQLEntity<Album>> list) {
							// The album is expected to exist; the first returned entity becomes
							// the current album.
							album = list.get(0).getData();
							retrievedAlbum();
						}
					});
		}
	}

	/**
	 * Collect the media files currently selected in the adapter.
	 */
	private List<MediaFile> getSelectedMediaFiles() {
		// Copied into a new list so tasks and dialogs keep a fixed set even after updateGallery
		// swaps in a new adapter.
		final List<MediaFile> selectedMediaFiles = new ArrayList<>();
		for (MediaFile mediaFile : mAdapter.getSelected()) {
			selectedMediaFiles.add(mediaFile);
		}
		return selectedMediaFiles;
	}

	private void retrievedAlbum() {
		Timber.v("album fetched");
		// The adapter is rebuilt before the pending runnable runs, so a deferred activity result
		// or the scroll-to-end action sees the new album and item count.
		updateGallery(GalleryAdapter.PickerMode.NONE);
		if (retrieveRunnable != null) {
			retrieveRunnable.run();
		}
		if (getActivity() instanceof GalleryUpdateListener) {
			((GalleryUpdateListener)getActivity()).onGalleryFetch(album);
		}
	}

	public void copyToSelectedAlbum(Album album) {
		List<MediaFile> selectedMediaFiles = getSelectedMediaFiles();

		// The copy runs in the background; the UI resets and the picker closes right away without
		// waiting for it.
		new CopyMediaTask(album)
				.execute(selectedMediaFiles.toArray(new MediaFile[selectedMediaFiles.size()]));

		updateGallery(GalleryAdapter.PickerMode.NONE);
		((DialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG)).dismiss();
	}

	public boolean isScrolledToTop() {
		// Offsets up to 3 pixels still count as the top.
		return mRecyclerView.computeVerticalScrollOffset() <= 3;
	}

	public void moveSelectedToAlbum(Album destinationAlbum) {
		List<MediaFile> selectedMediaFiles = getSelectedMediaFiles();

		// order by order id
		Collections.sort(selectedMediaFiles, new Comparator<MediaFile>() {
			@Override
			public int compare(MediaFile lhs, MediaFile rhs) {
				// For example, order ids 5 and 9 compare negative, so the item with 5 comes first.
				return Long.valueOf(lhs.getOrderId()).compareTo(rhs.getOrderId());
			}
		});

		// add media to new album
		destinationAlbum.getMediaFiles().addAll(selectedMediaFiles);

		// remove from old album
		album.getMediaFiles().removeAll(selectedMediaFiles);
		// The source album is saved first, and the destination is saved only in the observer's
		// hasFinished, so the two writes run one after the other.
		Application.getAlbumQueryBuilder().addObserver(new OperationObserver() {
			@Override
			public void hasFinished() {
				Timber.d("saved current album: " + album);
				Application.getAlbumQueryBuilder()
						.save(new NoSQLEntity<>(Application.getBucketId(), destinationAlbum.getId(), destinationAlbum));
			}
		}).save(new NoSQLEntity<>(Application.getBucketId(), album.getId(), album));

		if (getActivity() instanceof GalleryUpdateListener) {
			((GalleryUpdateListener)getActivity()).onGalleryFetch(album);
		}

		updateGallery(GalleryAdapter.PickerMode.NONE);

		((DialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG)).dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		Timber.v("onActivityResult: " + requestCode + " resultCode: " + resultCode);
		if (album != null) {
			// Request code 100 returns picked media as a "selected_media" String array, which this
			// branch expects whenever the result is RESULT_OK.
			if (requestCode == 100) {
				if (resultCode == Activity.RESULT_OK) {
					List<Uri> uris = new LinkedList<>();
					String[] intentExtra = data.getStringArrayExtra("selected_media");
					for (String stringUri : intentExtra) {
						uris.add(Uri.parse(stringUri));
					}
					encryptMedia(uris);

					if (!uris.isEmpty()) {
						// 1 or more media files selected for encryption
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
								.putBoolean("media_has_been_added", true)
								.apply();
					}
				}
			} else if (requestCode == SHOW_GALLERY && resultCode == GalleryPagerActivity.MEDIA_UPDATED) {
				fetchAlbumAndUpdate();
			} else if (requestCode == Constants.SHARE_MEDIA_REQUEST_CODE) {
				// delete temp files
				for (File file : sharedFiles) {
					// Runs for any result code, because the temp copies are no longer needed once
					// the share flow returns.
					Timber.d("deleting temp file: " + file.getAbsolutePath());
					if (file.exists()) {
						file.delete();
					}
				}
				// Cleared so the same files are not handled again after a later share.
				sharedFiles.clear();
			} else if (requestCode == EDIT_ALBUM_INFO && resultCode == Application.MEDIA_UPDATED_RESULT_CODE) {
				fetchAlbumAndUpdate();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			// wait until album is retrieved before handling the activity result
			retrieveRunnable = new Runnable() {
				@Override
				public void run() {
					// Cleared before the replay so it runs only once.
					retrieveRunnable = null;
					onActivityResult(requestCode, resultCode, data);
				}
			};
		}
	}

	/**
	 * Both attach overloads inject, so the dependencies are present before onResume uses
	 * downloadManager.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		doOnAttach();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		doOnAttach();
	}

	/**
	 * The host activity must implement View.OnClickListener, because the cast is not checked.
	 */
	@Override
	public void onClick(View view) {
		((View.OnClickListener) getActivity()).onClick(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onOptionsItemSelected to receive this fragment's menu items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

		// Setup the main recycler view for album content
		mRecyclerView = rootView.findViewById(R.id.recycler_view);
		mRecyclerView.setHasFixedSize(true);

		// The cast in updateGallery to LinearLayoutManager works because GridLayoutManager extends
		// it.
		GridLayoutManager mLayoutManager = UiUtils.getGridLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		int spanCount = getResources().getInteger(R.integer.gallery_span_count);
		mRecyclerView.addItemDecoration(new GalleryAdapter.DividerItemDecoration(spanCount));
		// No adapter is set here; the grid fills only after the async fetch calls updateGallery.
		fetchAlbumAndUpdate();
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Share, delete and export need at least one selected item; without one, a hint appears
		// and the item is consumed.
		if ((item.getItemId() == R.id.select_share || item.getItemId() == R.id.select_delete ||
				item.getItemId() == R.id.export) && mAdapter.getSelected().size() == 0) {
			Snackbar.make(mRecyclerView, R.string.select_one_or_more_items, Snackbar.LENGTH_SHORT).show();
			return true;
		} else if (item.getItemId() == R.id.select_items) {
			updateGallery(GalleryAdapter.PickerMode.SELECT);
			return true;
		} else if (item.getItemId() == R.id.export) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			final List<MediaFile> selectedMediaFiles = getSelectedMediaFiles();
			// The count both picks the plural form and fills the placeholder; with 3 files the
			// template for 3 is chosen and 3 is substituted.
			String numOfFiles = MessageFormat.format(getActivity().getResources().getQuantityString(R.plurals
					.export_files_prompt, selectedMediaFiles.size()), selectedMediaFiles.size());

			builder.setMessage(numOfFiles);
			builder.setPositiveButton(R.string.yes_caps, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					SnackbarOnDeniedPermissionListener permissionListener = SnackbarOnDeniedPermissionListener.Builder
							.with(mRecyclerView, R.string.external_write_folder_permission_explanation)
							.withOpenSettingsButton(R.string.settings)
							.build();

					// CompositePermissionListener notifies both listeners: a grant runs the
					// export, and a denial shows a snackbar with a settings button.
					Dexter.withActivity(getActivity())
							.withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							.withListener(new CompositePermissionListener(
									new BasePermissionListener() {
										@Override
										public void onPermissionGranted(PermissionGrantedResponse response) {
											// after export, update ui
											exportSelectedMedia();
											tracker.trackEvent("album", "export", null, (long) selectedMediaFiles.size());
										}
									},
									permissionListener))
							.check();
				}
			});
			builder.setNegativeButton(R.string.no_caps, null);

			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		} else if (item.getItemId() == R.id.select_delete) {
			final List<MediaFile> selectedMediaFiles = getSelectedMediaFiles();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			String numOfFiles = MessageFormat.format(getActivity().getResources().getQuantityString(R.plurals
					.delete_files_prompt, selectedMediaFiles.size()), selectedMediaFiles.size());

			builder.setMessage(numOfFiles);
			builder.setPositiveButton(R.string.yes_caps, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Files are deleted in the background while the album's list is trimmed and
					// saved right away, so the UI does not wait.
					new DeleteMediaTask()
							.execute(selectedMediaFiles.toArray(new MediaFile[selectedMediaFiles.size()]));

					// after delete, update ui
					album.getMediaFiles().removeAll(selectedMediaFiles);
					updateGallery(GalleryAdapter.PickerMode.NONE);

					if (getActivity() instanceof GalleryUpdateListener) {
						((GalleryUpdateListener)getActivity()).onGalleryFetch(album);
					}

					Application.getAlbumQueryBuilder()
							.save(new NoSQLEntity<>(Application.getBucketId(), album.getId(), album));

					tracker.trackEvent("album", "delete", null,
							(long) selectedMediaFiles.size());
				}
			});
			builder.setNegativeButton(R.string.no_caps, null);

			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		} else if (item.getItemId() == R.id.select_share) {
			doShare();
			return true;
		} else if (item.getItemId() == R.id.copy) {
			DialogFragment dialogFragment = new GalleryListDialogFragment();
			Bundle args = new Bundle();
			args.putString("album_id", album.getId());
			args.putString("title", getString(R.string.copy_media_to));
			dialogFragment.setArguments(args);
			dialogFragment.show(getFragmentManager(), DIALOG_TAG);
			return true;
		} else if (item.getItemId() == R.id.select_select_all) {
			// Toggles: with 10 of 10 selected it clears the selection, with 4 of 10 it selects all
			// 10.
			if (mAdapter.getSelected().size() == mAdapter.getMediaFileCount()) {
				mAdapter.getSelected().clear();
			} else {
				// add all items to selected array
				mAdapter.selectAll();
			}

			// update ui
			mAdapter.notifyDataSetChanged();

			// update the contextual action bar title
			String title = UiUtils.getSelectedQuantityString(getResources(), mAdapter.getSelected().size());
			((TextView)getActivity().findViewById(R.id.action_mode_title)).setText(title);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering is wrapped so a failure is only logged and the download observer is still
		// removed.
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressBroadcastReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(finishBroadcastReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(failureBroadcastReceiver);
		} catch (Exception e) {
			Timber.e(e);
		}
		// Stops download notifications from refetching while the fragment is paused.
		downloadManager.deleteObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// register broadcast receivers
		progressBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra is a fraction; for example 0.42 becomes 42 percent, and a missing
				// extra gives 0.
				int progressPercent = (int) (intent.getDoubleExtra("progress", 0) * 100);
				if (getActivity() != null && getFragmentManager() != null) {
					// Pending transactions run first so a dialog shown by an earlier broadcast can
					// be found by tag, which stops a second dialog from being created.
					getFragmentManager().executePendingTransactions();
					EncryptionProgressDialogFragment dialog =
							(EncryptionProgressDialogFragment) getFragmentManager().findFragmentByTag(ENCRYPTION_DIALOG_TAG);
					if (dialog == null) {
						dialog = new EncryptionProgressDialogFragment();
						dialog.show(getFragmentManager(), ENCRYPTION_DIALOG_TAG);
					}
					dialog.setProgress(progressPercent);
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressBroadcastReceiver,
				new IntentFilter("com.allero.privatebrowser.mobile/encryption_service_progress"));

		finishBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				EncryptionProgressDialogFragment dialog =
						(EncryptionProgressDialogFragment) getFragmentManager().findFragmentByTag(ENCRYPTION_DIALOG_TAG);
				if (dialog != null) {
					dialog.dismiss();
				}
				// The scroll-to-end runnable is set after the fetch starts, so it takes effect
				// only if the retrieval callback runs after this assignment. It does not clear
				// itself, so it runs after later retrievals too until it is replaced.
				fetchAlbumAndUpdate();
				retrieveRunnable = new Runnable() {
					@Override
					public void run() {
						if (mRecyclerView != null) {
							mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
						}
					}
				};
			}
		};

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(finishBroadcastReceiver,
				new IntentFilter("com.allero.privatebrowser.mobile/encryption_service_finished"));
		failureBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// An out-of-space failure shows the disk-full dialog; any other failure shows a
				// toast. Either way the progress dialog closes.
				if (Utils.isOutOfSpaceException(intent)) {
					UiUtils.showDiskFullDialog(getActivity());
				} else {
					Toast.makeText(getActivity(), R.string.issue_saving_media, Toast.LENGTH_SHORT).show();
				}
				EncryptionProgressDialogFragment dialog =
						(EncryptionProgressDialogFragment) getFragmentManager().findFragmentByTag(ENCRYPTION_DIALOG_TAG);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(failureBroadcastReceiver,
				new IntentFilter("com.allero.privatebrowser.mobile/encryption_service_failure"));
		// Paired with deleteObserver in onPause; update() is called while the fragment is resumed.
		downloadManager.addObserver(this);
	}

	@Override
	public void onSelected(int position, String selectedId) {
		Timber.d("onSelected: " + position);
		// The host must implement GalleryUpdateListener, because this cast is unchecked; its
		// picker mode decides between opening the item and updating the selection count.
		if (((GalleryUpdateListener) getActivity()).getPickerMode() == GalleryAdapter.PickerMode.NONE) {
			final Intent intent = new Intent(getActivity(), GalleryPagerActivity.class);
			intent.putExtra("album_id", album.getId());
			intent.putExtra("media_index", position);

			if (!Application.getAdManager().shouldShowThumbnailInterstitial()){
				Timber.v("starting galleryPager activity");
				Application.getAdManager().willNotShowThumbnailInterstitial();
				startActivityForResult(intent, SHOW_GALLERY);
			} else {
				// The interstitial gets the pager intent and SHOW_GALLERY to launch next, and is
				// itself started with SHOW_GALLERY, so both paths reach the same onActivityResult
				// branch.
				Application.getAdManager().willShowThumbnailInterstitial();
				// show interstitial
				Intent interstitialIntent = new Intent(getActivity(), NativeAdInterstitialActivity.class);
				interstitialIntent.putExtra("next_intent", intent);
				interstitialIntent.putExtra("next_request_code", SHOW_GALLERY);
				startActivityForResult(interstitialIntent, SHOW_GALLERY);
			}
		} else {
			// update the action bar title
			String title = UiUtils.getGalleryActionBarTitle(getResources(), mAdapter.getSelected().size());
			((TextView)getActivity().findViewById(R.id.action_mode_title)).setText(title);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only a Boolean true triggers a refetch; any other notification value is ignored.
		if (data instanceof Boolean && (Boolean) data) {
			// update UI for new downloads
			fetchAlbumAndUpdate();
		}
	}

	/**
	 * Update the adapter with the current album values, keeping the current scroll position.
	 *
	 * @param pickerMode Gallery thumbnails pickerMode
	 */
	public void updateGallery(GalleryAdapter.PickerMode pickerMode) {
		// Also returns early when the activity is gone or finishing; the Throwable gives the log a
		// stack trace.
		if (album == null || getActivity() == null || getActivity().isFinishing()) {
			Timber.e("album was null", new Throwable());
			return;
		}

		// Nested scrolling stays on only outside selection mode.
		ViewCompat.setNestedScrollingEnabled(mRecyclerView, pickerMode == GalleryAdapter.PickerMode.NONE);
		if (getActivity() instanceof GalleryUpdateListener) {
			((GalleryUpdateListener)getActivity()).onGalleryUpdate(pickerMode);
		}

		mAdapter = new GalleryAdapter(getActivity(), mRecyclerView, album, pickerMode, this);

		// this code saves and restores the recycle view position
		LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		// For example, if item 12 is first visible and its top is at -40 with 8 pixels of padding,
		// the offset is -48, and scrolling back to item 12 at -48 undoes the jump caused by
		// setAdapter.
		int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
		int top = 0;
		View view = layoutManager.getChildAt(0);
		if (view != null) {
			top = (view.getTop() - layoutManager.getPaddingTop());
		}

		mRecyclerView.setAdapter(mAdapter);

		// restore the scroll position
		layoutManager.scrollToPositionWithOffset(firstVisibleItem, top);
	}

	/**
	 * Implemented by host activities that want album and mode updates; onSelected requires it,
	 * while the other call sites check with instanceof first.
	 */
	public interface GalleryUpdateListener {
		public void onGalleryFetch(Album album);

		public void onGalleryUpdate(GalleryAdapter.PickerMode pickerMode);

		public GalleryAdapter.PickerMode getPickerMode();
	}
}
