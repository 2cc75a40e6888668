/*
 * Gives a grouped table with two one-row sections: a URL row and an Import row. The URL is stored
 * in SharedPreferences under "kUserDefaultsImportURLKey". It is read in onContentReady and written
 * when the text dialog is confirmed. Tapping Import dispatches on the scheme: a file URL is handed
 * straight to BaseImporter, while http and https are first downloaded by ImportDownloader and
 * imported 0.5 later. Any other scheme does nothing. All table callbacks derive ids and counts
 * from the EventLog rows built in onContentReady.
 */
package com.lanteza.meter;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;

import java.io.File;

public final class ImportURLActivity extends AbstractListFragment {
    /**
     * Null until loaded or entered; while null or empty, the URL row shows its label and Import
     * does nothing.
     */
    private String savedUrl;
    /**
     * Holds two sections with one entry each: section 0 has id 0 ("URL") and section 1 has id 1
     * ("Import"); findIdByPair maps a (section, row) pair to that id.
     */
    private EventLog rows;
    /**
     * At most one download is kept; a new Import tap detaches the previous one before replacing
     * it.
     */
    private ImportDownloader downloader;

    @Override
    void onContentReady() {
        super.onContentReady();

        getListView().setStyle(TableView.TableStyle.Grouped);

        final SharedPreferences prefs = AppUtils.getPreferences();

        // If preferences are unavailable, savedUrl stays null and the URL row shows its label.
        if (prefs != null) {
            savedUrl = prefs.getString("kUserDefaultsImportURLKey", null);
        }

        rows = EventLog.create();

        // Each startMarker opens a new section, so markerCount is 2 here.
        rows.startMarker();
        rows.addEntry(0, AppUtils.localize("URL"));

        rows.startMarker();
        rows.addEntry(1, AppUtils.localize("Import"));

        setTitle(AppUtils.localize("Import"));
    }

    @Override
    void onItemUpdated(int position, int item, final TableCell cell) {
        final int id = rows.findIdByPair(position, item);

        switch (id) {
            case 0: {
                final TextInputDialog dlog = new TextInputDialog(getActivityContext(), InputType.URL);
                dlog.setTitle(rows.textAt(position, item));

                dlog.setListener(new TextInputDialog.TextInputListener() {
                    @Override
                    String getText() {
                        return savedUrl;
                    }

                    @Override
                    boolean isValid(String text) {
                        // Every text passes validation; empty input is only rejected in saveText.
                        return true;
                    }

                    @Override
                    void saveText(String text, boolean isOk) {
                        // Cancel or an empty entry keeps the previous URL; clearing the field and
                        // pressing OK leaves the old value saved.
                        if (!isOk) {
                            return;
                        }

                        if (text.length() == 0) {
                            return;
                        }

                        savedUrl = text;
                        SharedPreferences prefs = AppUtils.getPreferences();

                        if (prefs != null) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("kUserDefaultsImportURLKey", savedUrl);
                            edit.apply();
                        }

                        // Reloading just this row makes bindItem show the new URL in place of the
                        // label.
                        TableView.reloadRow(getListView(), position, item);
                    }
                });

                dlog.show();
                break;
            }
            case 1: {
                if (!AppUtils.isNotEmpty(savedUrl)) {
                    break;
                }

                final Uri uri = Uri.parse(savedUrl);
                String scheme = uri.getScheme();

                if (scheme != null) {
                    if (scheme.equals("file")) {
                        String path = uri.getPath();

                        if (path != null) {
                            BaseImporter.ImportSource source = new BaseImporter.ImportSource();
                            source.setFile(new File(path));

                            BaseImporter.importFrom(source, getActivityContext());
                        }
                    } else if (scheme.equals("http") || scheme.equals("https")) {
                        // The previous downloader is detached before a new one replaces it in the
                        // field.
                        if (downloader != null) {
                            downloader.detach();
                        }

                        downloader = new ImportDownloader(getActivityContext());

                        downloader.start(savedUrl, new ImportDownloader.ImportCallback() {

                            @Override
                            void onSucceeded(final ImportDownloader downloader) {
                                // The import is deferred by 0.5 through a DelayedRunner; the
                                // source carries the downloaded file, the original uri, and the
                                // downloader's message as its title.
                                new DelayedRunner().postDelayed(0.5d, new DelayedRunner.Callback() {
                                    @Override
                                    void invoke(Object userData) {
                                        BaseImporter.ImportSource source = new BaseImporter.ImportSource();
                                        source.setFile(downloader.getFile());
                                        source.setUri(uri);
                                        source.setTitle(downloader.getMessage());

                                        BaseImporter.importFrom(source, getActivityContext());
                                    }
                                });
                            }

                            // A failed download is ignored here; nothing is imported.
                            @Override
                            void onFailed(ImportDownloader downloader) {
                            }
                        });
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    TableCell bindItem(int position, int item, TableCell cell) {
        final int id = rows.findIdByPair(position, item);

        // A cell is built only when none is supplied; its style then depends on the id: the URL
        // row gets no selection highlight, the Import row a blue one, and any other id a Value1
        // cell with a disclosure indicator.
        if (cell == null) {
            cell = new TableCell(getActivityContext());
            cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
            cell.setAccessoryType(TableCell.AccessoryType.None);

            switch (id) {
                case 0: {
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.None);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
                }
                case 1: {
                    cell = new TableCell(getActivityContext());
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.None);
                    break;
                }
                default: {
                    cell = new TableCell(getActivityContext());
                    cell.setStyle(TableCell.CellStyle.Value1);
                    cell.setSelectionStyle(TableCell.SelectionStyle.Blue);
                    cell.setAccessoryType(TableCell.AccessoryType.DisclosureIndicator);
                    break;
                }
            }
        }

        switch (id) {
            case 0: {
                // A saved URL is shown in the default font; without one, the row shows the
                // localized "URL" label in bold.
                if (AppUtils.isNotEmpty(savedUrl)) {
                    cell.setText(savedUrl);
                    cell.applyTextColorForState();
                    cell.applyTextFontDefault();
                } else {
                    cell.setText(rows.textAt(position, item));
                    cell.applyTextColor();
                    cell.applyBoldTextFont();
                }

                break;
            }
            case 1: {
                cell.setText(rows.textAt(position, item));
                // The Import label is centred horizontally across the row.
                cell.setTextGravity(Gravity.CENTER_HORIZONTAL);
                break;
            }
            default:
                break;
        }

        return cell;
    }

    @Override
    int getPosition(int position, int item) {
        // Returns the row id from the same (section, row) lookup that onItemUpdated and bindItem
        // use.
        return rows.findIdByPair(position, item);
    }

    @Override
    int getSpanCount() {
        // Sections come from the marker count, which is 2.
        return rows.markerCount();
    }

    @Override
    int getItemType(int position) {
        // Returns the number of entries in the given section, which is 1 for each here.
        return rows.countInMarker(position);
    }

    @Override
    void markStarted() {
        super.markStarted();
        // Reloading the table when the screen starts makes the rows reflect savedUrl as it stands
        // then.
        TableView.reloadData(getListView());
    }

    @Override
    int getItemCount() {
        return rows.sizeHint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The downloader is detached and dropped when the screen is destroyed.
        if (downloader != null) {
            downloader.detach();
            downloader = null;
        }
    }

    final static class ImportRoute extends ActivityIntentExtras {
        /**
         * Supplies the target class for intents that open the import screen.
         */
        ImportRoute() {
            super(ImportURLActivity.class);
        }
    }
}
