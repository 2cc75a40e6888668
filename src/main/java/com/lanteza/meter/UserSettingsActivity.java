/*
 * Shows the current user's settings as a grouped table with two sections: ITEM_EMAIL_ADDRESS,
 * ITEM_FULL_NAME and ITEM_PICTURE rows, then an ITEM_DELETE_ACCOUNT row. markStarted and the
 * subscribed Friends notifications rebuild settingsTable through populateRows and reload the list.
 * The table callbacks map each section and row back to an item id through settingsTable. Tapping a
 * row opens a name editor, a picture chooser or a two-step delete confirmation, and each outcome
 * goes to FriendsManager. Picture choices reuse the request codes, so camera and gallery results
 * return through onActivityResult keyed by the same numbers, and a camera permission grant loops
 * back into startImageCapture.
 */
package com.lanteza.meter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/** @noinspection unused*/
public final class UserSettingsActivity extends AbstractListFragment
{
    /**
     * Created in onContentReady and subscribed to five Friends notifications. onDestroy
     * unsubscribes it and clears the field, so this listener, which calls into this activity, gets
     * no further calls.
     */
    private ValueSink notificationObserver;
    /**
     * Row model that maps each (section, row) pair to an ITEM_ id and a label. It is assigned only
     * by populateRows, so every table callback that reads it relies on markStarted having run
     * first.
     */
    private EventLog           settingsTable;

    //region Lifecycle
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or capture, or one that returns no Intent, is dropped without logging.
        if (resultCode != RESULT_OK || data == null)
        {
            return;
        }

        // requestCode is the value pickImage or startImageCapture was started with, which is also
        // the choice value from the picture action sheet.
        switch (requestCode)
        {
            case REQUEST_CAMERA_PERMISSION:
                // With no output URI on the capture Intent, the camera app returns a small Bitmap
                // under the "data" extra. That Bitmap is converted and sent as the new avatar.
                BaseBundle extras = data.getExtras();

                if (extras != null)
                {
                    FriendsManager.requestAvatar(AppUtils.toDrawable((Bitmap) extras.get("data")), true);
                }
                else
                {
                    AppLog.logWithTag("UserSettingsActivity onActivityResult", "camera, no extras");
                }
                break;

            case REQUEST_GALLERY_PERMISSION:
                Uri uri = data.getData();

                if (uri != null)
                {
                    try
                    {
                        // Opens the chosen content URI and decodes it into a Drawable. Any
                        // failure, including an unreadable file, falls to the catch block.
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        Drawable    drawable    = Drawable.createFromStream(inputStream, uri.toString());

                        FriendsManager.requestAvatar(drawable, true);
                    }
                    catch (Exception e)
                    {
                        // The error is both logged and shown in a dialog titled with the photo
                        // library label, so the user learns the picture was not set.
                        AppLog.logFormatted("UserSettingsActivity onActivityResult", "photo library, exception, %s", e.toString());
                        AppAlertDialog dialog = new AppAlertDialog(getActivityContext());
                        dialog.setTitle(AppUtils.localize("PicturePhotoLibrary"));
                        dialog.setMessage(e.getLocalizedMessage());
                        dialog.setPositiveLabel(AppUtils.localize("OK"));
                        dialog.show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unsubscribing before super.onDestroy stops late notifications from reloading the table
        // or opening dialogs on a destroyed activity.
        if (notificationObserver != null)
        {
            NotificationCenter.unsubscribeAll(notificationObserver);
            notificationObserver = null;
        }

        settingsTable = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the camera permission is requested in this class, with REQUEST_CAMERA_PERMISSION,
        // so a grant starts capture with code 1. That result then arrives in the camera case of
        // onActivityResult. A denial, or an empty result array from an interrupted prompt, does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startImageCapture(requestCode);
        }
    }
    //endregion

    //region Current user
    private void finishIfSignedOut()
    {
        if (MeterApplication.isSetupFinished())
        {
            finish();
        }
    }

    private void showAccountDeletedDialog()
    {
        AppAlertDialog dialog = new AppAlertDialog(getActivityContext());

        dialog.setTitle(AppUtils.localize("AccountDeleted"));
        dialog.setMessage(AppUtils.localize("AccountDeletedMessage"));
        dialog.setPositiveLabel(AppUtils.localize("OK"));
        dialog.setListener(new AppAlertDialog.AlertDialogListener()
        {
            @Override
            void onPositive()
            {
                finishIfSignedOut();
            }
        });
        dialog.show();
    }

    private void updatePicture()
    {
        // Reloads the image for the current run user id, then rebuilds the rows so the picture
        // accessory picks up the new drawable.
        String userId = FriendsManager.getCurrentRunUserId();

        FriendsManager.reloadImage(userId);
        reloadTable();
    }
    //endregion

    //region Content
    private void reloadTable()
    {
        // Rows must be rebuilt before reloadData, because the reload calls getItemCount and
        // bindItem, which both read settingsTable.
        populateRows();
        TableView.reloadData(getListView());
    }

    private void populateRows()
    {
        // Replaces the model on every call, so repeated reloads do not pile up rows. Each
        // startMarker begins a new section: the first holds three entries and the second holds
        // only ITEM_DELETE_ACCOUNT.
        settingsTable = EventLog.create();
        settingsTable.startMarker();
        settingsTable.addEntry(ITEM_EMAIL_ADDRESS, AppUtils.localize("EmailAddress"));
        settingsTable.addEntry(ITEM_FULL_NAME, AppUtils.localize("RegisterFullName"));
        settingsTable.addEntry(ITEM_PICTURE, AppUtils.localize("Picture"));

        settingsTable.startMarker();
        settingsTable.addEntry(ITEM_DELETE_ACCOUNT, AppUtils.localize("DeleteAccount"));
    }

    private void startImageCapture(int requestCode)
    {
        Intent pickIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE.
        // Starting the Intent anyway would throw ActivityNotFoundException, so that case is only
        // logged.
        if (pickIntent.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(pickIntent, requestCode);
        }
        else
        {
            AppLog.logWithTag("UserSettingsActivity startImageCaptureActivity", "no camera app");
        }
    }

    private void pickImage(int requestCode)
    {
        // Asks for an image from the shared external images collection. The chosen item's content
        // URI comes back as the Intent data in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(intent, requestCode);
    }
    //endregion

    //region UITableView
    @Override
    void markStarted()
    {
        // Rows are built after the base class start step, so settingsTable exists before the list
        // asks for its contents.
        super.markStarted();
        reloadTable();
    }

    @NonNull
    @Override
    TableCell bindItem(int section, int row, @Nullable TableCell cell)
    {
        // Same lookup as getPosition: it turns the visible position into the ITEM_ id that both
        // switches below use.
        int item = settingsTable.findIdByPair(section, row);

        // Settings in this switch apply only when a cell is created, and a recycled cell keeps
        // them. Per-item attributes that must be right on every bind therefore go in the second
        // switch.
        if (cell == null)
        {
            switch (item)
            {
                case ITEM_EMAIL_ADDRESS:
                case ITEM_FULL_NAME:
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    break;

                case ITEM_PICTURE:
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    break;

                case ITEM_DELETE_ACCOUNT:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;

                default:
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
            }
        }

        // Label, detail text and accessory are set on every bind, because a reused cell may still
        // carry another row's values.
        cell.setText(settingsTable.textAt(section, row));

        switch (item)
        {
            case ITEM_EMAIL_ADDRESS:
                cell.setDetailText(FriendsManager.getCurrentRunUserId());
                cell.setSelectionStyle(TableCell.SelectionStyle.None);
                cell.setAccessoryType(TableCell.AccessoryType.None);
                break;

            case ITEM_FULL_NAME:
                cell.setDetailText(FriendsManager.getCurrentEmail());
                cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                break;

            case ITEM_PICTURE:
                // A profile image, when available, is shown in a 32 dp square accessory, with a
                // new ImageView made on each bind. With no drawable the accessory is cleared, so a
                // recycled cell does not keep an old picture.
                Drawable drawable = FriendsManager.getProfileImage(FriendsManager.getCurrentRunUserId(), FriendsManager.getCurrentEmail(), AppUtils.dpToPx(16.0F));

                if (drawable != null)
                {
                    ImageView imageView = new ImageView(getActivityContext());

                    imageView.setImageDrawable(drawable);

                    ViewGroup accessoryView = new SafeFrameLayout(getActivityContext());
                    int       imageSize     = AppUtils.dpToPx(32.0F);

                    accessoryView.addView(imageView, new FrameLayout.LayoutParams(imageSize, imageSize));
                    cell.setAccessoryView(accessoryView);
                }
                else
                {
                    cell.setAccessoryView(null);
                }
                break;

            case ITEM_DELETE_ACCOUNT:
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                cell.setTextColor(Colors.whiteColor);
                cell.setBackgroundColor(Colors.appRedOnWhite);
                break;
        }

        return cell;
    }

    @Override
    void onItemUpdated(final int section, final int row, TableCell cell)
    {
        // Dispatches a tap by item id. ITEM_EMAIL_ADDRESS has no case, so tapping that row does
        // nothing.
        final int item = settingsTable.findIdByPair(section, row);

        switch (item)
        {
            case ITEM_FULL_NAME:
                TextEditDialog dialog = new TextEditDialog(getActivityContext(), InputType.Title);
                dialog.setTitle(settingsTable.textAt(section, row));
                dialog.setListener(new TextEditDialog.EditCallback()
                {
                    @Override
                    String getValue()
                    {
                        return FriendsManager.getCurrentEmail();
                    }

                    @Override
                    boolean validate(String input)
                    {
                        return AppUtils.length(input) > 0;
                    }

                    @Override
                    void save(String input, boolean isDirty)
                    {
                        // Only a changed, non-empty value is sent. It goes to
                        // FriendsManager.requestInvite as a JSON object with one "name" key; a
                        // JSONException from put is ignored and nothing is sent.
                        if (isDirty)
                        {
                            JSONObject parameters;

                            try
                            {
                                parameters = new JSONObject();
                                parameters.put("name", input);
                                FriendsManager.requestInvite(parameters, true);
                            }
                            catch (JSONException ignored)
                            {
                            }
                        }
                    }

                    @Override
                    boolean canSave(String input)
                    {
                        return true;
                    }
                });
                dialog.show();
                break;

            case ITEM_PICTURE:
                ChoiceDialog actionSheet = new ChoiceDialog(getActivityContext());

                // Choice values double as request codes: ITEM_DELETE_PICTURE is 3, gallery 2,
                // camera 1 and Cancel 0. They must stay distinct for onItemSelected to tell the
                // choices apart.
                actionSheet.addItem(ITEM_DELETE_PICTURE, AppUtils.localize("PictureDelete"));
                actionSheet.addItem(REQUEST_GALLERY_PERMISSION, AppUtils.localize("PicturePhotoLibrary"));

                // The camera choice is offered only on devices that report any camera.
                if (MeterApplication.getAppPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
                {
                    actionSheet.addItem(REQUEST_CAMERA_PERMISSION, AppUtils.localize("PictureCamera"));
                }

                actionSheet.addItemWithValue(0, AppUtils.localize("Cancel"));
                actionSheet.setListener(new ChoiceDialog.ChoiceListener()
                {
                    @Override
                    void onItemSelected(int value)
                    {
                        if (value == ITEM_DELETE_PICTURE)
                        {
                            // A null avatar removes the current picture.
                            FriendsManager.requestAvatar(null, true);
                        }
                        else if (value == REQUEST_GALLERY_PERMISSION)
                        {
                            pickImage(value);
                        }
                        else if (value == REQUEST_CAMERA_PERMISSION)
                        {
                            // Capture first checks the runtime CAMERA permission. When it is
                            // missing, the answer comes back through onRequestPermissionsResult,
                            // which starts capture only on a grant.
                            boolean permitted = ContextCompat.checkSelfPermission(UserSettingsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                            if (!permitted)
                            {
                                ActivityCompat.requestPermissions(UserSettingsActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                            }
                            else
                            {
                                startImageCapture(value);
                            }
                        }
                    }
                });
                actionSheet.show();
                break;

            case ITEM_DELETE_ACCOUNT:
                AppAlertDialog dlg = new AppAlertDialog(getActivityContext());
                dlg.setTitle(AppUtils.localize("DeleteAccount"));
                dlg.setMessage(AppUtils.localize("DeleteAccountMessage"));
                dlg.setNegativeLabel(AppUtils.localize("Cancel"));
                dlg.setPositiveLabel(AppUtils.localize("OK"));
                dlg.setListener(new AppAlertDialog.AlertDialogListener()
                {
                    @Override
                    void onPositive()
                    {
                        // Deletion needs two OK presses: the first dialog opens an identical
                        // second one, and only that one's OK calls
                        // FriendsManager.requestFriendList(true).
                        AppAlertDialog dlg2 = new AppAlertDialog(getActivityContext());

                        dlg2.setTitle(AppUtils.localize("DeleteAccount"));
                        dlg2.setMessage(AppUtils.localize("DeleteAccountMessage"));
                        dlg2.setNegativeLabel(AppUtils.localize("Cancel"));
                        dlg2.setPositiveLabel(AppUtils.localize("OK"));
                        dlg2.setListener(new AppAlertDialog.AlertDialogListener()
                        {
                            @Override
                            void onPositive()
                            {
                                FriendsManager.requestFriendList(true);
                            }
                        });
                        dlg2.show();
                    }
                });
                dlg.show();
                break;
        }
    }

    @Override
    int getItemCount()
    {
        // These four count and position callbacks all read settingsTable, so they share bindItem's
        // need for markStarted to have run.
        return settingsTable.sizeHint();
    }

    @Override
    int getItemType(int section)
    {
        return settingsTable.countInMarker(section);
    }

    @Override
    int getSpanCount()
    {
        return settingsTable.markerCount();
    }

    @Override
    int getPosition(int section, int row)
    {
        return settingsTable.findIdByPair(section, row);
    }

    @Override
    void onContentReady()
    {
        super.onContentReady();

        // region Content
        TableView view = getListView();

        view.setStyle(TableView.TableStyle.Grouped);
        setTitle(AppUtils.localize("SignInSettings"));
        //endregion

        //region Notifications
        notificationObserver = new ValueSink()
        {
            @Override
            public void put(String notification, @Nullable Object data)
            {
                // Download, user-update and friends-list notifications only rebuild rows. A
                // picture update reloads the image first, a user deletion shows the
                // account-deleted dialog, and any other name is ignored.
                switch (notification)
                {
                    case "FriendsDownloadImageNotification":
                    case "FriendsUpdateUserNotification":
                    case "FriendsListFriendsNotification":
                        reloadTable();
                        break;

                    case "FriendsUpdatePictureNotification":
                        updatePicture();
                        break;

                    case "FriendsDeleteUserNotification":
                        showAccountDeletedDialog();
                        break;

                    default:
                        break;
                }
            }
        };
        NotificationCenter.subscribe("FriendsListFriendsNotification", notificationObserver);
        NotificationCenter.subscribe("FriendsDeleteUserNotification", notificationObserver);
        NotificationCenter.subscribe("FriendsDownloadImageNotification", notificationObserver);
        NotificationCenter.subscribe("FriendsUpdatePictureNotification", notificationObserver);
        NotificationCenter.subscribe("FriendsUpdateUserNotification", notificationObserver);
        //endregion
    }
    //endregion

    //region Constants
    private static final int REQUEST_CAMERA_PERMISSION  = 1;
    /**
     * Used both as startActivityForResult request codes and as picture action sheet values.
     */
    private static final int REQUEST_GALLERY_PERMISSION = 2;

    private static final int ITEM_EMAIL_ADDRESS         = 0;
    private static final int ITEM_FULL_NAME             = 1;
    private static final int ITEM_PICTURE               = 2;
    private static final int ITEM_DELETE_ACCOUNT        = 3;
    /**
     * Shares the value 3 with ITEM_DELETE_ACCOUNT. ITEM_ ids come from settingsTable lookups,
     * while this value appears only as an action sheet choice, so the two are never compared.
     */
    private static final int ITEM_DELETE_PICTURE        = 3;
    //endregion

    //region Factory
    static final class UserSettingsIntent extends ActivityIntentExtras
    {
        UserSettingsIntent()
        {
            super(UserSettingsActivity.class);
        }
    }
    //endregion
}
