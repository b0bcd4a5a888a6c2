/*
 * Lets the user pick a source video, either from the gallery (a content URI turned into a file
 * path through the media store) or from a file picker, and checks its ending against
 * R.array.inputs before storing its path and names in fields. The output spinner sets EXTENSION.
 * The create button checks that a source is chosen and does not already end with that extension,
 * then opens a save dialog where the user names the output and may pick a storage folder. Saving
 * queues a Conversion with a unique output path and a MediaDB row id in the shared
 * ConversionsList, then checks write permission on Android M and later before starting
 * ConversionService. The fields video_path, display_name, name, SELECTED_STORAGE_FOLDER and d
 * carry state between the dialogs, onActivityResult and onResume.
 */
package grant.video.converter.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;

import grant.gp.player.AudioPlayerActivity;
import grant.gp.player.InAppBillingActivity;
import grant.gp.player.R;
import grant.video.converter.cache.ConversionsList;
import grant.video.converter.cache.HomeActivityContext;
import grant.video.converter.db.MediaDB;
import grant.video.converter.model.Conversion;
import grant.video.converter.model.Media;
import grant.video.converter.service.ConversionService;
import grant.video.converter.utility.FileManager;
import grant.video.converter.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class ConverterFragment extends Fragment {

    /**
     * Root view kept from onCreateView; convertInBackground, validateAds, onResume and
     * onActivityResult look up widgets through it, so they may run only after the view has been
     * created.
     */
    View view;

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult branch on; each started
     * picker or permission request needs its own value so its result reaches the right branch.
     */
    static final int ACTION_SELECT_AUDIO = 1, ACTION_FILE_CODE = 3, ACTION_SELECT_STORAGE_FOLDER = 5, REQUEST_CODE_PERMISSIONS = 19;

    /**
     * Folder the output is written to; it starts at FileManager.HOME and is replaced by the folder
     * picked from the save dialog. Callers join it to the file name with "/".
     */
    String SELECTED_STORAGE_FOLDER = FileManager.HOME;
    /**
     * video_path stays null until a valid pick, and createMP3 and the video button both test it.
     * display_name is the last path segment, and name is that segment without its final extension,
     * offered as the default output name.
     */
    String video_path = null, file_name = "", name = "", display_name = "";

    Typeface tf;

    MediaDB db = null;
    ArrayList<Media> medias = null;

    String file_extension = null;
    /**
     * Output extension with its dot; ".aac" is used until the spinner reports a choice, after
     * which it holds the chosen entry of R.array.outputs.
     */
    String EXTENSION = ".aac";

    /**
     * The save dialog last built, kept in a field so onActivityResult can write a picked folder
     * into it; null until the first save dialog.
     */
    Dialog d = null;

    boolean done;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_converter, container, false);
        this.view = view;

        db = new MediaDB(getActivity());
        tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/font.ttf");
        FileManager.createDefaultFolder();
        file_extension = getString(R.string.file_extension);


        // The screen stays on while the select button is shown.
        view.findViewById(R.id.select).setKeepScreenOn(true);
        ((Button) view.findViewById(R.id.select)).setTypeface(tf);
        ((Button) view.findViewById(R.id.create)).setTypeface(tf);
        ((Button) view.findViewById(R.id.remove_ads)).setTypeface(tf);

        //Remove ADs
        view.findViewById(R.id.remove_ads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each button hides itself and acts 50 ms later through a Handler on the main
                // thread, which shows the press as a brief blink; visibility is restored before
                // the action runs.
                v.setVisibility(View.INVISIBLE);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        Intent intent = new Intent(getActivity() , InAppBillingActivity.class);
                        startActivity(intent);

                    }
                }, 50);

            }
        });

        view.findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        // Opens the choice between gallery and file manager.
                        selectVideoDialog();
                    }
                }, 50);
            }
        });

        view.findViewById(R.id.create).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @SuppressLint("InlinedApi")
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);

                        // createMP3 checks the selection before any save dialog appears.
                        createMP3();
                    }
                }, 50);
            }
        });


        view.findViewById(R.id.video).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);

                        // Does nothing until a source is chosen; the file is handed to the player
                        // under the extras "url" and "title".
                        if (video_path != null) {
                            Intent i = new Intent(getActivity(), AudioPlayerActivity.class);
                            i.putExtra("url", video_path);
                            i.putExtra("title", name);
                            startActivity(i);
                        }
                    }
                }, 50);
            }
        });

        listenToOutputs(view);

        return view;
    }


    /**
     * Keeps EXTENSION and the create button's label on the output spinner's choice.
     */
    void listenToOutputs(View view) {

        final Button create = (Button) view.findViewById(R.id.create);
        ((Spinner) view.findViewById(R.id.outputs)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // position indexes R.array.outputs, so the spinner's entries must be in the same
                // order as that array; position 1 picks the array's second entry.
                String[] legit_codecs = getResources().getStringArray(R.array.outputs);
                EXTENSION = legit_codecs[position];

                create.setText(getString(R.string.create) + " " + EXTENSION );

            }


            // With nothing selected, EXTENSION keeps its last value.
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Returns a file name with extension that does not yet exist in the selected storage folder,
     * nor is the output of a queued conversion.
     */
    public String getFileName(String user_choice, String extension) {

        // This local shadows the field file_name, which is left unchanged.
        String file_name = user_choice;
        int count = 1; // counters for filename duplicates

        //check if file names exists
        // if it exists, rename filename by adding a number after it so it will not overwrite anything
        while (new File(SELECTED_STORAGE_FOLDER + "/" + file_name + extension).exists()
                || isQueued(SELECTED_STORAGE_FOLDER + "/" + file_name + extension)) {
            // The suffix is rebuilt from user_choice each pass, not appended. For "song" with
            // "song.aac" and "song(1).aac" already present, it tries "song(1)" and then "song(2)",
            // and returns "song(2).aac".
            file_name = user_choice + "(" + count + ")";
            ++count;
        }
        // Returns only the name and extension; the caller adds the folder.
        return file_name + extension;
    }


    /**
     * Whether a queued conversion, whose file is not written yet, already outputs to this path.
     */
    static boolean isQueued(String path) {

        // Paths are compared exactly, so callers must build them as queueConversion stores
        // CONVERTED_FILE_NAME: folder, "/", name, extension.
        for (Conversion c : ConversionsList.instance().conversion)
            if (c.CONVERTED_FILE_NAME.equals(path))
                return true;
        return false;
    }


    /**
     * Builds the save dialog and stores it in d. It is not cancelable, so it closes only through
     * its cancel button or a successful save.
     */
    public void createMp3Dialog() {

        d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        d.setContentView(R.layout.dialog_save);
        d.setCancelable(false);
        // Attributes are copied from the window and applied after show(), so the dialog spans the
        // full width and wraps its height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.show();
        d.getWindow().setAttributes(lp);

        ((TextView) d.findViewById(R.id.name)).setText(name);

        d.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                final Runnable doAfter = new Runnable(){
                    @Override
                    public void run() {

                        v.setVisibility(View.VISIBLE);
                        // Closing here queues nothing.
                        d.dismiss();
                    }
                };
                Handler h = new Handler();
                h.postDelayed(doAfter , 100);
            }
        });


        ((TextView) d.findViewById(R.id.selected_picture_path)).setText(SELECTED_STORAGE_FOLDER);

        d.findViewById(R.id.select_path).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                final Runnable doAfter = new Runnable(){
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        // Opens the picker for a single existing directory, starting at the
                        // external storage root; the result comes back under
                        // ACTION_SELECT_STORAGE_FOLDER.
                        Intent i = new Intent(getActivity(), FilePickerActivity.class);

                        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);

                        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                        startActivityForResult(i, ACTION_SELECT_STORAGE_FOLDER);
                    }
                };

                Handler h = new Handler();
                h.postDelayed(doAfter , 100);
            }
        });


        d.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                final Runnable doAfter = new Runnable(){
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        String FILE_NAME = ((TextView) d.findViewById(R.id.name)).getText().toString();
                        // An empty name is rejected and the dialog stays open.
                        if (FILE_NAME.length() != 0) {


                            // The name is joined to the folder with "/", so a slash would turn it
                            // into a path below the chosen folder.
                            if ((FILE_NAME.contains("/")) || (FILE_NAME.contains("\""))) {

                                show("Invalid name! . Cannot contain '/' or '' characters.");

                            } else {


                                // The conversion joins ConversionsList before startConversion
                                // runs. When startConversion only asks for permission, the entry
                                // waits in the list, and conversion starts from
                                // onRequestPermissionsResult.
                                queueConversion(video_path, display_name, FILE_NAME);

                                startConversion();
                                // The dialog closes only after a valid name has been queued.
                                d.dismiss();

                            }

                        } else {
                            show("Input a name!");
                        }
                    }
                };
                Handler h = new Handler();
                h.postDelayed(doAfter , 100);
            }
        });
    }



    /**
     * Queues the conversion of video_path to FILE_NAME + EXTENSION in SELECTED_STORAGE_FOLDER.
     */
    public void queueConversion(String video_path, String display_name, String FILE_NAME) {

        // Gives a name unused both on disk and in the queue, so two quick saves with the same name
        // get different outputs.
        String STORAGE_NAME = getFileName(FILE_NAME, EXTENSION);

        Media m = new Media();
        // A MediaDB row for the output path is inserted first; the id it returns, cast to int,
        // becomes the Conversion's ID.
        m.MEDIA_FILE_PATH = SELECTED_STORAGE_FOLDER + "/" + STORAGE_NAME;
        long ID = db.insertMedia(m);

        Conversion c = new Conversion();
        c.ID = (int) ID;
        c.SELECTED_FILE_PATH = video_path;
        c.SELECTED_FILE_NAME = display_name;
        // The same string as the media row's path; isQueued compares against it.
        c.CONVERTED_FILE_NAME = SELECTED_STORAGE_FOLDER + "/" + STORAGE_NAME;

        // The list is a shared singleton, so the conversion stays visible to every reader of
        // ConversionsList.instance().
        ConversionsList.instance().conversion.add(c);
    }


    /**
     * Starts the conversion service and shows progress feedback.
     */
    public void convertInBackground() {

        // The service is started only when it is not already running, which avoids a second start
        // call while a conversion is in progress.
        if (!Utility.isServiceRunning(ConversionService.class, getActivity().getApplicationContext()))
            getActivity().startService(new Intent(getActivity(), ConversionService.class));

        ConversionService.setUpNotifications(getActivity().getApplicationContext());

        // The snackbar is anchored to the select button, and its text is centered through the
        // snackbar_text view.
        Snackbar snack = Snackbar.make(view.findViewById(R.id.select), "Converting ...", Snackbar.LENGTH_LONG);
        TextView tv_button = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        tv_button.setGravity(Gravity.CENTER);

        snack.show();

        Handler h = new Handler();
        // After 2000 ms it switches to the conversions screen, but only when HomeActivityContext
        // has an activity registered.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (HomeActivityContext.instance().activity != null)
                    HomeActivityContext.instance().activity.openConversions();
            }
        }, 2000);

        long free_space = Utility.getExternalAvailableSpace();
        // The warning text reports the figure as MB, so a value of 30 shows "(30 MB)".
        if (free_space < 50) {

            String warning = "You have little Free Space on your SD card. (" + free_space + " MB)\n\nApp will stop conversion once SD card is full.";
            show(warning);
        }
    }


    /**
     * Source chooser with cancel, gallery and file manager. Its local d shadows the field, so an
     * open save dialog reference is not replaced.
     */
    public void selectVideoDialog() {

        final Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_select);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(d.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        d.show();
        d.getWindow().setAttributes(lp);


        d.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                final Runnable doAfter = new Runnable(){
                    @Override
                    public void run() {

                        v.setVisibility(View.VISIBLE);
                        d.dismiss();
                    }
                };
                Handler h = new Handler();
                h.postDelayed(doAfter , 100);
            }
        });

        d.findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                final Runnable doAfter = new Runnable(){
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        d.dismiss();
                        // The dialog is dismissed before the gallery intent starts.
                        selectAudio();
                    }
                };
                Handler h = new Handler();
                h.postDelayed(doAfter , 50);
            }
        });


        d.findViewById(R.id.file_manager).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                final Runnable doAfter = new Runnable(){
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);

                        d.dismiss();
                        // Opens the picker for a single existing file, starting at the external
                        // storage root; the result comes back under ACTION_FILE_CODE.
                        Intent i = new Intent(getActivity(), FilePickerActivity.class);

                        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

                        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                        startActivityForResult(i, ACTION_FILE_CODE);
                    }
                };
                Handler h = new Handler();
                h.postDelayed(doAfter , 50);
            }
        });
    }


    public void selectAudio() {

        // Asks any app that serves video content; onActivityResult resolves the returned URI
        // through the media store under ACTION_SELECT_AUDIO.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("video/*");
        startActivityForResult(i, ACTION_SELECT_AUDIO);
    }


    public void createMP3() {

        if (video_path != null) {

            // A source that already has the output extension is refused, e.g. "clip.aac" with
            // ".aac". The check is case-sensitive, so "clip.AAC" passes.
            if (video_path.endsWith(EXTENSION)) {

                show(getString(R.string.select_output_prompt));

            }
            else {
                // Only a chosen source with a different extension reaches the save dialog.
                createMp3Dialog();
            }

        } else {

            show(getString(R.string.select_file_prompt));
        }
    }


    public void startConversion() {

        // Runtime permission checks apply from Android M (API 23); on older versions the
        // permission is granted at install, so conversion starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int checkStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkStorage != PackageManager.PERMISSION_GRANTED) {

                // In this branch no request is made, so conversion does not start from here; the
                // user only sees the message.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // We've been denied once before. Explain why the permission is needed.
                    showNeedPermissionsMessage();

                } else {
                    // The fragment's own requestPermissions is used so the answer reaches this
                    // fragment's onRequestPermissionsResult.
                    requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_PERMISSIONS);
                }


            }
            else {

                convertInBackground();
            }
        }
        else {

            convertInBackground();
        }



    }

    private void showNeedPermissionsMessage() {

        show(getString(R.string.error_no_permissions));
    }


    public void rateUs() {

        // Opens the URL held in the string resource with whatever app handles ACTION_VIEW;
        // moreApps below does the same with its own resource.
        String url = getString(R.string.rate_us);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }


    public void moreApps() {

        String url = getString(R.string.more_apps);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }



    /**
     * One-button alert used for every validation and warning message here.
     */
    protected void show(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create().show();
    }



    public void validateAds() {

        //Verify proper App Purchase otherwise remove ads
        InAppBillingActivity.VerifyAdPurchase(getActivity());
        // The remove-ads button is hidden when no ads are to be shown. Running this from onResume
        // refreshes the button after returning from the purchase screen.
        boolean showAds = InAppBillingActivity.showAd(getActivity());
        if (!showAds) {
            view.findViewById(R.id.remove_ads).setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Restores the source label when the fragment resumes.
        if (video_path != null)
            ((TextView) view.findViewById(R.id.path)).setText(display_name);

        validateAds();
    }


    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTION_SELECT_STORAGE_FOLDER && resultCode == Activity.RESULT_OK) {

            // The picker was started with EXTRA_ALLOW_MULTIPLE false, so this flag is false and
            // the single-result branch runs.
            if (!data.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)) {

                String folder_path = Uri.decode(data.getData().toString());

                if (folder_path.contains("file://"))
                    folder_path = folder_path.replace("file://", "");

                SELECTED_STORAGE_FOLDER = folder_path;

                // d is null if no save dialog has been built yet; then only the field changes.
                if (d != null)
                    ((TextView) d.findViewById(R.id.selected_picture_path)).setText(SELECTED_STORAGE_FOLDER);
            }
        }

        if (requestCode == ACTION_SELECT_AUDIO && resultCode == Activity.RESULT_OK && null != data) {

            Uri selectedVideoPath = data.getData();
            String[] filePathColumn = {MediaStore.Video.Media.DATA};

            // A gallery pick returns a content URI. The real file path is read from the media
            // store's DATA column, because the conversion and the extension check both work on a
            // file path. A provider may answer with no cursor or no row; the path then stays null
            // and the pick is refused below.
            Cursor cursor = getActivity().getContentResolver().query(selectedVideoPath,filePathColumn, null, null, null);
            String video = null;
            if (cursor != null && cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                video = cursor.getString(columnIndex);
            }

            if (cursor != null)
                cursor.close();

            // The loop goes on after a match. The path is lowercased first, so the entries of
            // R.array.inputs must be lowercase to match.
            boolean is_legit = false;

            try {

                String[] legit_codecs = getResources().getStringArray(R.array.inputs);

                for (int i = 0; i < legit_codecs.length; ++i) {

                    if (video != null && video.toLowerCase(Locale.getDefault()).endsWith(legit_codecs[i])) {
                        is_legit = true;
                    }
                }

                if (is_legit) {

                    video_path = video;
                    // For "/sdcard/Movies/clip.mp4", display_name is "clip.mp4" and name is
                    // "clip".
                    display_name = video.substring(video.lastIndexOf("/") + 1, video.length());
                    name = display_name.substring(0, display_name.lastIndexOf("."));

                    ((TextView) view.findViewById(R.id.path)).setText(display_name);

                } else {

                    show("Invalid audio format!!!");
                }

            } catch (Exception e) {
                // Any exception in this block, such as substring failing on a name without ".", is
                // only printed, and no message is shown.
                e.printStackTrace();
            }

        }

        if (requestCode == ACTION_FILE_CODE && resultCode == Activity.RESULT_OK) {

            if (!data.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)) {

                // This local shadows the field; the field is set through this.video_path only
                // after the extension check passes.
                String video_path = Uri.decode(data.getData().toString());

                if (video_path.contains("file://"))
                    video_path = video_path.replace("file://", "");

                boolean is_legit = false;

                String[] legit_codecs = getResources().getStringArray(R.array.inputs);

                for (int i = 0; i < legit_codecs.length; ++i) {

                    // Same case-insensitive ending check as the gallery branch, but without a try
                    // block.
                    if (video_path.toLowerCase(Locale.getDefault()).endsWith(legit_codecs[i])) {
                        is_legit = true;
                    }
                }

                if (is_legit) {

                    this.video_path = video_path;
                    display_name = video_path.substring(video_path.lastIndexOf("/") + 1, video_path.length());
                    // name is cut at the last dot, so "my.clip.mp4" gives "my.clip".
                    name = display_name.substring(0, display_name.lastIndexOf("."));

                    ((TextView) view.findViewById(R.id.path)).setText(display_name);

                } else {

                    show("Invalid audio format!!!");
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Conversion starts only if every requested permission was granted. An empty result
        // array (an interrupted request) grants nothing.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Starting from false for an empty array means an interrupted request never starts a
            // conversion.
            boolean userAllowed = grantResults.length > 0;

            for (int result : grantResults)
                userAllowed &= result == PackageManager.PERMISSION_GRANTED;

            if (userAllowed)
                convertInBackground();
            else
                showNeedPermissionsMessage();

        } else {
            // Answers to other request codes are ignored.
            return;
        }
    }
}
