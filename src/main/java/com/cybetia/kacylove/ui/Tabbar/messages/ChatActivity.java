/*
 * Runs a one-to-one chat with the user whose id comes in the launching intent. A Firestore
 * listener replaces allMessages and redraws the ChatAdapter list, while a profile lookup fills the
 * header and gates sending. Text, camera or gallery pictures and press-and-hold voice notes all go
 * through sendMessage, which starts any media upload under discussions/<discussion id>/ and then
 * writes a message map holding the storage reference. Voice notes are recorded into the app's
 * "sons" folder, where each audio row looks for or downloads its file before playing it through
 * one shared MediaPlayer. Leaving through actionRetour or the back key stores the exit time for
 * the discussion in shared preferences.
 */
package com.cybetia.kacylove.ui.Tabbar.messages;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.ListenerRegistration;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseLogin;
import com.cybetia.kacylove.tools.Firebase.MyFirebaseStorage;
import com.cybetia.kacylove.tools.Firebase.MyFirestore;
import com.cybetia.kacylove.ui.GeneralUI.Profil.ProfilActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatActivity extends AppCompatActivity {
    /**
     * Id of the other participant, read from the intent extra; disucussionId combines it with
     * MyFirebaseLogin.getUserId() to build the storage paths and preference keys used below.
     */
    private String userId;
    private ChatAdapter adapterChats;
    /**
     * Filled by the chat listener, which replaces the whole list on each update; an empty list
     * makes the adapter show a single greeting cell instead of messages.
     */
    private ArrayList<Map<String, Object>> allMessages = new ArrayList<>();
    /**
     * Profile of the other user, null until getProfil answers; sendMessage returns without sending
     * while it is null.
     */
    private Map<String, Object> userMap;
    private EditText editText;
    TextView tvName;
    ImageView imageViewUser;
    /**
     * Request codes: the two image codes are matched in onActivityResult, and the two permission
     * codes are passed to requestPermissions.
     */
    static final int REQUEST_IMAGE_CAPTURE = 4;
    static final int REQUEST_EXISTING_IMAGE = 5;
    static final int REQUEST_AUDIO_RECORD_PERMISSION = 77;
    static final int REQUEST_STORAGE_PERMISSION = 7;
    /**
     * Side in pixels of the square image cells, set once in onCreate.
     */
    private int imageWidth;
    /**
     * Picture waiting to be sent: onActivityResult sets it just before calling sendMessage, and
     * uploadImage reads it.
     */
    private Bitmap bitmap;
    RelativeLayout rlPhoto, buttonOptions, rlRecord;
    /**
     * Kept so that onDestroy can detach the Firestore listener.
     */
    private ListenerRegistration chatListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        userId = (String) getIntent().getSerializableExtra(FirebaseConstants.DATABASE_USER_ID);
        // Four fifths of the screen width minus 40 dp; for example, if the screen is 1080 px and
        // 40 dp comes to 110 px, then (1080 - 110) * 4 / 5 = 776 px.
        imageWidth =  (MyFunctions.getScreenWidth(this) - MyFunctions.convertDpToPixel(40,this)) * 4/5;

        tvName = findViewById(R.id.tvName);
        imageViewUser = findViewById(R.id.imageUser);
        rlPhoto = findViewById(R.id.rlPhoto);
        buttonOptions = findViewById(R.id.rlOptions);
        editText =  findViewById(R.id.editText1);
        rlRecord = findViewById(R.id.rlRecord);
        // RecycleView
        RecyclerView recyclerViewChat = (RecyclerView) findViewById(R.id.recycler_view_chat);
        // One column with reverseLayout true, so position 0 sits at the bottom of the screen and
        // later positions stack upward.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, true);
        recyclerViewChat.setLayoutManager(gridLayoutManager);
        adapterChats = new ChatAdapter();
        recyclerViewChat.setAdapter(adapterChats);

        // Each update swaps in the delivered list and redraws every row; errorString is not looked
        // at.
        chatListener = MyFirestore.addChatListener(userId, new MyFirestore.MyCallbackArray() {
            @Override
            public void callBack(ArrayList<Map<String, Object>> array, String errorString) {
                allMessages = array;
                adapterChats.notifyDataSetChanged();
            }
        });

        // Recupere l'utilisateur
        RelativeLayout rlBlur = findViewById(R.id.rl_blur);
        // The photo and the blur overlay both stay hidden until the profile arrives and decides
        // which of the two is shown.
        imageViewUser.setVisibility(View.INVISIBLE);
        rlBlur.setVisibility(View.INVISIBLE);


        MyFirestore.getProfil(userId, new MyFirestore.MyCallback() {
            @Override
            public void callBack(Map<String, Object> map, String errorString) {
                if (map != null) {
                    userMap = map;
                    // A validated photo is shown directly. Otherwise the image view stays
                    // invisible and the blur overlay appears, though the photo is still loaded
                    // into the hidden view below.
                    if ((boolean) userMap.get(FirebaseConstants.DATABASE_IMAGE_VALIDATE)) {
                        imageViewUser.setVisibility(View.VISIBLE);
                        rlBlur.setVisibility(View.GONE);
                    } else {
                        imageViewUser.setVisibility(View.INVISIBLE);
                        rlBlur.setVisibility(View.VISIBLE);
                    }
                    String fileMainPhotoRef = (String) userMap.get(FirebaseConstants.DATABASE_USER_IMAGE_REF);
                    String firstName = (String) userMap.get(FirebaseConstants.DATABASE_USER_FIRST_NAME);
                    tvName.setText(firstName);
                    // A 50 dp square whose radius argument is 25 dp, half the side.
                    int wh = MyFunctions.convertDpToPixel(50,getApplicationContext());
                    MyFirebaseStorage.displayImageRadius(fileMainPhotoRef, imageViewUser,wh, wh, MyFunctions.convertDpToPixel(25, getApplicationContext()));
                }
            }
        });

        Button btnSend = (Button) findViewById(R.id.buttonSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(FirebaseConstants.DATABASE_MESSSAGE_TYPE_TEXT);
            }
        });

        rlPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choices are matched by their label text, so renaming an entry here also means
                // changing the comparisons below.
                final CharSequence[] items = {"Appareil photo", "Bibliothèque photo", "Annuler"};
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
                builder.setTitle("Ajouter une photo");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals("Appareil photo")) {
                            dispatchTakePictureIntent();
                        } else if (items[item].equals("Bibliothèque photo")) {
                            dispatchExistingPictureIntent();
                        } else if (items[item].equals("Annuler")) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.show();
            }
        });

        // Initial value only: resetRecorder points audioFile at a fresh file in the app's sons
        // folder before every recording. Audio is sent only after such a recording, so this path
        // is never uploaded.
        audioFile = new File(Environment.getExternalStorageDirectory(),"audio_test4.m4a");
        // Press and hold on the record button drives the whole voice-note cycle through
        // TouchRecordListener.
        rlRecord.setOnTouchListener(new TouchRecordListener());

        // telecharge my profil
        AppSingleton singleton = AppSingleton.getInstance(this);
        // Calls loadCurrentUser only when the singleton has no userMap yet; the screen does not
        // wait for it, and its callback is empty.
        if (singleton.userMap == null) {
            singleton.loadCurrentUser(this, new AppSingleton.LoadCallback2() {
                @Override
                public void callBack(String errorString) {

                }
            });
        }
    }

    /**
     * Stops Firestore updates, drops pending RunnableSound progress updates posted on
     * handlerSound, and frees the shared player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        chatListener.remove();
        handlerSound.removeCallbacksAndMessages(null);
        mMediaPlayer.release();
    }

    /**
     * Stores the current Unix time in seconds under "last_time_" plus the discussion id, then
     * closes the screen; onBackPressed writes the same key.
     */
    public void actionRetour(View view) {
        long timestamp = new Date().getTime() / 1000;
        String discussionID = MyFirestore.disucussionId(userId, MyFirebaseLogin.getUserId());
        MyFunctions.setObjectSharedPreferences(this, "last_time_" + discussionID, timestamp);
        finish();
    }


    /**
     * Camera results are read from the file created in dispatchTakePictureIntent, and gallery
     * results come back as a content Uri. Either way the picture lands in bitmap, reduced with the
     * size argument 700, and is sent at once. A result other than RESULT_OK does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // Reads mCurrentPhotoPath, so the file from the last createImageFile call must be
                // the one the camera wrote.
                bitmap = getPicTakePicture(700);
                sendMessage(FirebaseConstants.DATABASE_MESSSAGE_TYPE_IMAGE);

            }
        }
        else if (requestCode == REQUEST_EXISTING_IMAGE) {
            if (resultCode == RESULT_OK) {
                Uri selectedImageUri = data.getData();

                try {
                    //MEDIA GALLERY
                    int orientation = -1;
                    String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};

                    // Reads the MediaStore orientation column; orientation stays -1 when the
                    // cursor is null or empty, and that -1 is passed on to getBitmabCompressed.
                    Cursor cur = managedQuery(selectedImageUri, orientationColumn, null, null, null);
                    if (cur != null && cur.moveToFirst()) {
                        orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                    }
                    // Full-size decode of the picked image, which getBitmabCompressed then reduces
                    // with the size argument 700.
                    InputStream imageStream = getContentResolver().openInputStream(selectedImageUri);
                    Bitmap bitmap2 = BitmapFactory.decodeStream(imageStream, null, null);
                    imageStream.close();

                    bitmap = MyFunctions.getBitmabCompressed(bitmap2, orientation, 700);

                    sendMessage(FirebaseConstants.DATABASE_MESSSAGE_TYPE_IMAGE);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        long timestamp = new Date().getTime() / 1000;
        String discussionID = MyFirestore.disucussionId(userId, MyFirebaseLogin.getUserId());
        MyFunctions.setObjectSharedPreferences(this, "last_time_" + discussionID, timestamp);
    }


    private void sendMessage(String type) {
        sendMessage(type,false);
    }
    // ********************* Send Message **********************************
    private void sendMessage(String type, boolean isBonjour) {
        // Builds one message map according to type and hands it to sendMessageChat. For text,
        // isBonjour selects a greeting instead of the edit box; image and audio first start their
        // upload and store the returned storage reference. Nothing is sent while userMap is null,
        // that is before the profile lookup answers.
        if (userMap == null) {
            return;
        }

        // Defaults to active. A missing field makes the boolean unboxing throw, and a value of
        // another type fails the cast; both are caught, so only an explicit false blocks sending.
        boolean userEstActif = true;
        try {
            userEstActif = (boolean) userMap.get(FirebaseConstants.DATABASE_USER_ACTIF);
        } catch (Exception ignored) { }

        if (!userEstActif) {
            MyFunctions.myAlertMessage(this,(String) userMap.get(FirebaseConstants.DATABASE_USER_FIRST_NAME) + " a désactivé son compte, vous ne pouvez plus lui envoyer de message!",null);
            return;
        }
        Map<String, Object> values = new HashMap<String, Object>();
        if (type.equals(FirebaseConstants.DATABASE_MESSSAGE_TYPE_TEXT)) {
            String text = "";
            // Greeting sent from the empty-chat cell; it includes the first name when the profile
            // has one.
            if (isBonjour) {
                if (userMap.get(FirebaseConstants.DATABASE_USER_FIRST_NAME) != null) {
                    text = "Salut " + (String) userMap.get(FirebaseConstants.DATABASE_USER_FIRST_NAME) + " \uD83D\uDE09";
                } else {
                    text = "Salut \uD83D\uDE09";
                }
            } else {
                text = editText.getText().toString();
                // Only spaces and newlines are stripped for this check. For example "  \n " is
                // dropped, while text holding a tab is sent.
                if (text.replace(" ", "").replace("\n","").equals("")) {
                    return;
                }
            }
            values.put(FirebaseConstants.DATABASE_MESSSAGE_TEXT, text);
            values.put(FirebaseConstants.DATABASE_MESSSAGE_TYPE, FirebaseConstants.DATABASE_MESSSAGE_TYPE_TEXT);
        } else if (type.equals(FirebaseConstants.DATABASE_MESSSAGE_TYPE_IMAGE)) {
            // The reference goes into the message as soon as uploadImage returns, without waiting
            // for the upload callback.
            String ref = uploadImage();
            values.put(FirebaseConstants.DATABASE_MESSSAGE_IMAGE_REF, ref);
            values.put(FirebaseConstants.DATABASE_MESSSAGE_TYPE, FirebaseConstants.DATABASE_MESSSAGE_TYPE_IMAGE);

        } else if (type.equals(FirebaseConstants.DATABASE_MESSSAGE_TYPE_AUDIO)) {
            // Same pattern for the voice note currently in audioFile.
            String ref = uploadSound();
            values.put(FirebaseConstants.DATABASE_MESSSAGE_AUDIO_REF, ref);
            values.put(FirebaseConstants.DATABASE_MESSSAGE_TYPE, FirebaseConstants.DATABASE_MESSSAGE_TYPE_AUDIO);
        }

        // errorString is ignored, so the user sees nothing when the send fails.
        MyFirestore.sendMessageChat(this, userId, values, new MyFirestore.MyCallbackEdit() {
            @Override
            public void callBack(String errorString) {
            }
        });
        // Cleared after every type, including image and audio sends.
        editText.setText("");
    }

    /**
     * Options are handled by index. 0 opens the profile, and 1 asks for confirmation and then
     * blocks the user; the "Utilisateur bloqué" alert is shown whatever errorString the block call
     * returns.
     */
    public void actionParam(View view) {
        final CharSequence[] items = {"Voir le profil", "Bloquer l'utilisateur", "Annuler"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Actions");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int item) {
                if (item == 0) {
                    Intent intent = new Intent(ChatActivity.this, ProfilActivity.class);
                    intent.putExtra(FirebaseConstants.DATABASE_USER_ID,userId);
                    startActivity(intent);
                } else if (item == 1) {
                    MyFunctions.mypopMessage(ChatActivity.this,"Es-tu certaine de vouloir bloquer cet utilisateur?", "Attention", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyFirestore.bloquerUtilisateur(userId, new MyFirestore.MyCallbackEdit() {
                                @Override
                                public void callBack(String errorString) {
                                    MyFunctions.myAlertMessage(ChatActivity.this,"Utilisateur bloqué","");
                                }
                            });
                        }
                    });
                }
                else if (items[item].equals("Annuler")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private File audioFile;
    /**
     * Storage path is discussions/<discussion id>/<recording file name>. Keeping the local name
     * means the sender's own copy in sons already matches the file downloadIdNotExist looks for,
     * so no download happens for it.
     */
    private String uploadSound () {
        String fileSoundName = audioFile.getName();
        String discussionID = MyFirestore.disucussionId(userId, MyFirebaseLogin.getUserId());
        String ref = "discussions/" + discussionID + "/" + fileSoundName;
        MyFirebaseStorage.uploadSound(this, ref, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String errorString) {
            }
        });
        return ref;
    }

    /**
     * Uploads bitmap under discussions/<discussion id>/<unique id>.jpg and returns that path
     * without waiting for the upload callback.
     */
    private String uploadImage () {
        String discussionID = MyFirestore.disucussionId(userId, MyFirebaseLogin.getUserId());
        String ref = "discussions/" + discussionID + "/" + MyFunctions.getUniqueId() + ".jpg";
        MyFirebaseStorage.uploadImage(bitmap, ref, new MyFirebaseStorage.MyCallback() {
            @Override
            public void callBack(String errorString) {
            }
        });
        return ref;
    }

    //****************** RecycleView Chat ******************
    class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * An empty list still yields one row, which getItemViewType maps to type 6, the greeting
         * cell.
         */
        @Override
        public int getItemCount() {
            if (allMessages.size() == 0) {
                return 1;
            } else {
                return allMessages.size();
            }
        }

        /**
         * View types pair up, even for messages sent by the current user and odd for the other
         * side: 0/1 text, 2/3 image, 4/5 voice note, and any other value, in practice 6, the
         * greeting. Text rows of both sides share HolderTextMe and differ only by layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_text_me, null);
                return new HolderTextMe(view);
            } else if (viewType == 1) {
                LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_text, null);
                return new HolderTextMe(view);
            } else if (viewType == 2) {
                LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_image_me, null);
                return new HolderImage(view);
            } else if (viewType == 3) {
                LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_image, null);
                return new HolderImage(view);
            } else if (viewType == 4) {
                LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_record_me, null);
                HolderRecord holder = new HolderRecord(view);
                // Only the own voice-note layout tints its progress bar white.
                holder.progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                return holder;
            } else if (viewType == 5) {
                LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_record, null);
                return new HolderRecord(view);
            }
             else {
                LinearLayout view = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_chat_dis_bonjour, null);
                return new Holderbonjour(view);
            }
        }

        /**
         * Positions index allMessages directly. When the list is empty, the single row is the
         * greeting, whose button sends the "Salut" message through sendMessage with isBonjour
         * true.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
            if (allMessages.size() > 0) {
                Map<String, Object> message =  allMessages.get(i);

                // Falls back to now when the message has no timestamp, so such a row shows the
                // current time.
                long timestamp = new Date().getTime() / 1000;
                if (message.get(FirebaseConstants.DATABASE_TIMESTAMP) != null) {
                    timestamp = ((Timestamp) message.get(FirebaseConstants.DATABASE_TIMESTAMP)).getSeconds();
                }

                String dateStr = getDateStr(timestamp);

                int typeMessage = holder.getItemViewType();
                if (typeMessage == 0 || typeMessage == 1) {
                    String text = (String) message.get(FirebaseConstants.DATABASE_MESSSAGE_TEXT);
                    ((HolderTextMe) holder).tvDate.setText(dateStr);
                    ((HolderTextMe) holder).tvText.setText(text);
                } else if (typeMessage == 2 || typeMessage == 3) {
                    // The cell is reset to a plain corner drawable and sized imageWidth square
                    // before the remote image loads, so a recycled cell does not show the previous
                    // picture meanwhile.
                    String fileMainPhotoRef = (String) message.get(FirebaseConstants.DATABASE_MESSSAGE_IMAGE_REF);
                    ((HolderImage) holder).imageView.setImageResource(R.drawable.corner_white_10);
                    ((HolderImage) holder).imageView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageWidth));
                    // Whenever the display callback fires, whatever errorString holds, position i
                    // is rebound 1000 ms later, which runs this binding and the image load again.
                    MyFirebaseStorage.displayImageRadius(fileMainPhotoRef, ((HolderImage) holder).imageView, imageWidth, imageWidth, MyFunctions.convertDpToPixel(10, getApplicationContext()), new MyFirebaseStorage.MyCallback() {
                        @Override
                        public void callBack(String errorString) {
                            final Handler handlerTimer = new Handler();
                            handlerTimer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapterChats.notifyItemChanged(i);
                                }
                            }, 1000);
                        }
                    });
                    ((HolderImage) holder).tvDate.setText(dateStr);
                } else if (typeMessage == 4 || typeMessage == 5) {
                    ((HolderRecord) holder).downloadIdNotExist(i,(String) message.get(FirebaseConstants.DATABASE_MESSSAGE_AUDIO_REF));
                    ((HolderRecord) holder).tvDate.setText(dateStr);
                }
            }
            else {
                ((Holderbonjour) holder).buttonBomjour.setOnClickListener(new View.OnClickListener() {
                    // Sends "Salut" plus the other user's first name, with its emoji.
                    @Override
                    public void onClick(View v) {
                        sendMessage(FirebaseConstants.DATABASE_MESSSAGE_TYPE_TEXT,true);
                    }
                });
            }

        }

        /**
         * Chooses the even value when the sender field equals MyFirebaseLogin.getUserId(). For
         * example, an image from the other user gives 3. Any message type other than text or image
         * is treated as a voice note.
         */
        @Override
        public int getItemViewType(int position) {
            if (allMessages.size() == 0) {
                return 6;
            }
            else {
                Map<String, Object> value = allMessages.get(position);
                String sender = (String) value.get(FirebaseConstants.DATABASE_USER_ID);
                String type = (String) value.get(FirebaseConstants.DATABASE_MESSSAGE_TYPE);
                if (type.equals(FirebaseConstants.DATABASE_MESSSAGE_TYPE_TEXT)) {
                    if (sender.equals(MyFirebaseLogin.getUserId())) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else if (type.equals(FirebaseConstants.DATABASE_MESSSAGE_TYPE_IMAGE)) {
                    if (sender.equals(MyFirebaseLogin.getUserId())) {
                        return 2;
                    } else {
                        return 3;
                    }
                }
                else {
                    if (sender.equals(MyFirebaseLogin.getUserId())) {
                        return 4;
                    } else {
                        return 5;
                    }
                }
            }
        }

        /**
         * Holder for both text layouts, own and received.
         */
        private class HolderTextMe extends RecyclerView.ViewHolder {
            private TextView tvText;
            private TextView tvDate;

            private HolderTextMe(LinearLayout itemView) {
                super(itemView);
                tvText = itemView.findViewById(R.id.tvText);
                tvDate = itemView.findViewById(R.id.tvDate);
            }
        }

        private class HolderImage extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private TextView tvDate;

            private HolderImage(LinearLayout itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageChat);
                tvDate = itemView.findViewById(R.id.tvDate);
            }
        }

        /**
         * Voice-note row. downloadIdNotExist fills indice and firbaseREF at bind time, and the
         * play button reads them. The play state is shared with the activity through
         * currentIndicePlay, mMediaPlayer and handlerSound.
         */
        private class HolderRecord extends RecyclerView.ViewHolder {
            private TextView tvDate;

            private RelativeLayout rlPlay;
            private int indice;
            private String firbaseREF;

            private ProgressBar progressBar;

            private HolderRecord(LinearLayout itemView) {
                super(itemView);
                rlPlay = itemView.findViewById(R.id.rlPlay);
                tvDate = itemView.findViewById(R.id.tvDate);
                progressBar = itemView.findViewById(R.id.progressBar);
                // Play stays hidden until the sound file is known to be on disk.
                rlPlay.setVisibility(View.INVISIBLE);

                rlPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row that is playing pauses it. Tapping it when it is not
                        // playing, or tapping another row, resets the player, reloads the file and
                        // starts from the beginning. Each start posts a RunnableSound that moves
                        // this row's progress bar.
                        if (currentIndicePlay == indice) {
                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.pause();

                            } else {
                                // The local file name is the last path segment of the storage
                                // reference, looked up in the app's sons folder, the same place
                                // downloadIdNotExist checks.
                                String[] parts = firbaseREF.split("/");
                                String soundName = parts[parts.length - 1];
                                File root = new File(getFilesDir(),"sons");
                                File file = new File(root, soundName);
                                try {
                                    mMediaPlayer.reset();
                                    mMediaPlayer.setVolume(1f, 1f);
                                    mMediaPlayer.setDataSource(file.getPath());
                                    mMediaPlayer.prepare();
                                    mMediaPlayer.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                handlerSound.postDelayed(new RunnableSound(), 300);
                            }
                        }
                        else {
                            String[] parts = firbaseREF.split("/");
                            String soundName = parts[parts.length - 1];
                            File root = new File(getFilesDir(),"sons");
                            File file = new File(root, soundName);
                            try {
                                mMediaPlayer.reset();
                                mMediaPlayer.setVolume(1f, 1f);
                                mMediaPlayer.setDataSource(file.getPath());
                                mMediaPlayer.prepare();
                                mMediaPlayer.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handlerSound.postDelayed(new RunnableSound(), 300);
                        }

                        // Marks this row as the one bound to the player; progress runnables of
                        // other rows reset their bar once they see a different value.
                        currentIndicePlay = indice;
                    }
                });
            }

            /**
             * A null reference hides play and leaves indice and firbaseREF as they were. If the
             * file is already in sons, play is shown. Otherwise the file is downloaded and play
             * appears on success; a failure rebinds the row 1000 ms later, which tries the
             * download again.
             */
            private void downloadIdNotExist(int indice, String firbaseREF) {
                if (firbaseREF == null) {
                    rlPlay.setVisibility(View.INVISIBLE);
                    return;
                }

                this.firbaseREF = firbaseREF;
                this.indice = indice;

                String[] parts = firbaseREF.split("/");
                String soundName = parts[parts.length - 1];


                File root = new File(getFilesDir(),"sons");
                File file = new File(root, soundName);
                if (file.exists()) {
                    rlPlay.setVisibility(View.VISIBLE);
                }
                else {
                    rlPlay.setVisibility(View.INVISIBLE);
                    MyFirebaseStorage.downloadSoundRef(ChatActivity.this,firbaseREF,new MyFirebaseStorage.MyCallback() {
                        @Override
                        public void callBack(String errorString) {
                            if (errorString == null) {
                                rlPlay.setVisibility(View.VISIBLE);
                            }
                            else {
                                final Handler handlerTimer = new Handler();
                                handlerTimer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapterChats.notifyItemChanged(HolderRecord.this.indice);
                                    }
                                }, 1000);
                            }
                        }
                    });
                }
            }

            /**
             * Progress poller, posted on handlerSound every 300 ms while this row plays.
             */
            private class RunnableSound implements Runnable {
                @Override
                public void run() {
                    if (mMediaPlayer.isPlaying()) {
                        if (currentIndicePlay == HolderRecord.this.indice) {
                            // Percentage of the track played; for example 4500 ms of 18000 ms
                            // gives 25. When playing stops or another row takes the player, the
                            // bar returns to 0 and polling ends.
                            float pos = ((float)mMediaPlayer.getCurrentPosition() / (float)mMediaPlayer.getDuration()) * 100;
                            HolderRecord.this.progressBar.setProgress((int)pos);
                            handlerSound.postDelayed(this, 300);
                        }
                        else {
                            HolderRecord.this.progressBar.setProgress(0);
                        }
                    }
                    else {
                        HolderRecord.this.progressBar.setProgress(0);
                    }


                }
            }
        }

        /**
         * Greeting cell, shown only while the chat has no messages.
         */
        private class Holderbonjour extends RecyclerView.ViewHolder {
            Button buttonBomjour;

            private Holderbonjour(LinearLayout itemView) {
                super(itemView);
                buttonBomjour = itemView.findViewById(R.id.buttonBomjour);
            }
        }
    }

    /**
     * One player for every voice-note row and for the file just recorded; released in onDestroy.
     */
    MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Adapter position of the row last started, -1 before any.
     */
    int currentIndicePlay = -1;
    /**
     * Runs the RunnableSound updates; its callbacks are cleared in onDestroy.
     */
    Handler handlerSound = new Handler();

    /**
     * Formats a message time, given in seconds, by whole days elapsed, since (now - timestamp) /
     * 86400 truncates. 30000 s ago gives 0 and the hour HH:mm, 90000 s gives 1 and "hier", 600000
     * s gives 6 and a weekday name, and 700000 s gives 8 and "dd MMM". A future time gives a
     * negative count and also shows HH:mm.
     */
    private String getDateStr(long timestamp) {
        long now = new Date().getTime() / 1000;
        long daysAgo = (now - timestamp) / 86400;
        String dateStr = "";
        if (daysAgo < 1) {
            dateStr = MyFunctions.convertDateSecondsToString(timestamp, "HH:mm");
        } else if (daysAgo < 2) {
            dateStr = "hier";
        } else if (daysAgo < 7){
            dateStr = MyFunctions.convertDateSecondsToString(timestamp, "EEE");
        } else {
            dateStr = MyFunctions.convertDateSecondsToString(timestamp, "dd MMM");
        }
        return dateStr;
    }

    // **************************** Picture **********************************

    private Bitmap getPicTakePicture (int longueurMax) {
        // Decodes the camera photo at mCurrentPhotoPath so that its shorter side comes near
        // longueurMax, then rotates it by its EXIF orientation. An unreadable EXIF block, or an
        // orientation other than 90, 180 or 270, leaves it unrotated.
        int orientation = 0;
        ExifInterface ei;
        try {
            ei = new ExifInterface(mCurrentPhotoPath);
            String  orientationString= ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientationString != null) orientation = Integer.parseInt(orientationString);
        } catch (IOException exception) {
        }
        int rotationDegree = 0;
        if (orientation == 0) {
            rotationDegree = 0;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotationDegree = 90;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotationDegree = 180;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotationDegree = 270;
        }

        // Read the dimensions of the photo
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        int photoLargeur = options.outWidth;
        int photoLongueur = options.outHeight;

        // Target size: the shorter side gets longueurMax, the other keeps the ratio
        int cibleLargeur;
        int cibleLongueur;
        // For a 4000 x 3000 photo and 700, the width is larger, so the target is 700 * 4000 / 3000
        // = 933 by 700.
        if (photoLargeur > photoLongueur) {
            cibleLargeur = longueurMax * photoLargeur / photoLongueur;
            cibleLongueur = longueurMax;
        }
        else {
            cibleLargeur = longueurMax;
            cibleLongueur = longueurMax * photoLongueur / photoLargeur;
        }

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoLargeur/cibleLargeur, photoLongueur/cibleLongueur);

        // Decode the image file at the reduced size
        options.inJustDecodeBounds = false;
        // In that example scaleFactor is min(4000 / 933, 3000 / 700) = min(4, 4) = 4, decoding
        // about 1000 x 750. A photo smaller than the target gives 0, which BitmapFactory treats
        // like 1, a full-size decode; the decoder may also round values that are not powers of 2
        // down.
        options.inSampleSize = scaleFactor;
        options.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        return MyFunctions.rotate(bitmap,rotationDegree);
    }

    String mCurrentPhotoPath;

    /**
     * Creates an empty, uniquely named JPEG in the app's external Pictures folder and records its
     * path; the camera later writes the photo into it.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the path to read the photo back once the camera returns
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * Opens the camera only when an app can handle the capture intent and the target file was
     * created. The photo is written to the FileProvider Uri of that file, so onActivityResult
     * reads the file rather than the result intent.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a provider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.cybetia.kacylove.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Without the storage permission, this tap only asks for it, and only when no rationale is
     * due; it ends without opening the picker.
     */
    private void dispatchExistingPictureIntent() {
        if ((ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
        } else {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, REQUEST_EXISTING_IMAGE);
        }
    }



    // TOUCH EVENT


    private MediaRecorder mMediaRecorder;

    /**
     * Points audioFile at a new, uniquely named .m4a in the app's sons folder and sets up
     * mMediaRecorder for AAC in MPEG-4 at 96 kbps and 44.1 kHz. MediaRecorder needs this order:
     * source, then output format, then encoder, settings and output file, with prepare last.
     */
    private boolean resetRecorder() {
        String fileSoundName = MyFunctions.getUniqueId() + ".m4a";
        File root = new File(getFilesDir(),"sons");
        if (!root.exists())
        {
            // mkdir creates only the last level, which is enough because getFilesDir returns a
            // directory that already exists.
            root.mkdir();
        }
        audioFile = new File(root, fileSoundName);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setAudioEncodingBitRate(96000);
        mMediaRecorder.setAudioSamplingRate(44100);
        mMediaRecorder.setOutputFile(audioFile.getAbsolutePath());

        try {
            // A failed prepare is only logged here, and false tells touchDownRecord not to start.
            mMediaRecorder.prepare();
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pulsing circle shown over the record area while recording. start adds a semi-transparent
     * ImageView centred on rlRecord inside rl_gen, and run resizes it every 30 ms until stop sets
     * isStop.
     */
    private class RecordAnimation implements Runnable {
        private Handler handler = new Handler();
        private boolean isStop = true;
        private Point positionCenter;

        private int currentValue;
        int valueMax, valueMin, valueToAdd;

        private ImageView imageViewAnimation;

        public void start() {
            int[] location1 = new int[2];
            int[] location2 = new int[2];

            RelativeLayout rl = findViewById(R.id.rl_gen);
            rlRecord.getLocationOnScreen(location1);
            rl.getLocationOnScreen(location2);
            // Offset of rlRecord inside rl_gen, then moved to its centre, so the circle lines up
            // wherever rl_gen sits on screen.
            int x = location1[0] - location2[0];
            int y= location1[1] - location2[1];
            x = x + rlRecord.getWidth() / 2;
            y = y + rlRecord.getHeight() / 2;


            valueMax = 500;
            valueMin = 150;
            valueToAdd = 15;

            imageViewAnimation = new ImageView(ChatActivity.this);
            imageViewAnimation.setBackgroundResource(R.drawable.rond_animation);
            imageViewAnimation.setAlpha(0.3f);
            positionCenter = new Point(x,y);
            currentValue = valueMin;
            imageViewAnimation.setLayoutParams(new RelativeLayout.LayoutParams(currentValue, currentValue));
            imageViewAnimation.setX(positionCenter.x- currentValue/2);
            imageViewAnimation.setY(positionCenter.y- currentValue/2);
            rl.addView(imageViewAnimation);

            isStop = false;
            handler.postDelayed(this,30);
        }

        public void stop() {
            isStop = true;
            Log.d("RecordAnimation stop","stop");
        }

        @Override
        public void run() {
            // stop only sets the flag, so the posted runnable ends here on its next tick;
            // touchUpRecord removes the ImageView.
            if (isStop) {
                return;
            }

            // The size moves by 15 px per tick and changes direction once it leaves 150 to 500.
            // Growing from 150, it reaches 510 after 24 ticks, then shrinks to 135 before growing
            // again.
            currentValue = currentValue + valueToAdd;
            // X and Y are recomputed from the centre, so the circle grows evenly around the
            // button.
            imageViewAnimation.setX(positionCenter.x- currentValue/2);
            imageViewAnimation.setY(positionCenter.y- currentValue/2);

            imageViewAnimation.setLayoutParams(new RelativeLayout.LayoutParams(currentValue, currentValue));

            if (currentValue > valueMax || currentValue < valueMin) {
                valueToAdd = -valueToAdd;
            }
            handler.postDelayed(this,30);
        }
    }

    /**
     * Turns the press-and-hold gesture on rlRecord into touchDownRecord and touchUpRecord calls,
     * keeping one RecordAnimation whose isStop flag also shows whether a recording is running.
     */
    private class TouchRecordListener implements View.OnTouchListener{
        private RecordAnimation recordAnimation = new RecordAnimation();
        private long starttimeRecording;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false on ACTION_DOWN means the view receives no later events for
                    // that gesture. ACTION_UP or ACTION_CANCEL, and so touchUpRecord, therefore
                    // only follow a recording that actually started.
                    boolean result = touchDownRecord(recordAnimation);
                    // Start time in milliseconds, compared in touchUpRecord against the 1200 ms
                    // minimum.
                    starttimeRecording = new Date().getTime();
                    return result;

                // These events are consumed without action so the gesture keeps going until
                // ACTION_UP, or ACTION_CANCEL when a parent takes the gesture; both end it.
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_OUTSIDE:
                    return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    touchUpRecord(recordAnimation,starttimeRecording);
                    return false;
            }
            return false;
        }
    }

    /**
     * Starts a recording only when no animation is running. Without the RECORD_AUDIO permission it
     * requests it, unless a rationale is due, and returns false so the gesture ends. A failed
     * prepare releases the new recorder and also returns false. On success the recorder is running
     * and the circle animates.
     */
    private boolean touchDownRecord(RecordAnimation recordAnimation) {
        boolean result = false;
        if (recordAnimation.isStop) {
            // check permission
            if ((ContextCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_RECORD_PERMISSION);
                }
            } else {

                mMediaRecorder = new MediaRecorder();
                if (!resetRecorder()) {
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                    return result;
                }
                mMediaRecorder.start();

                recordAnimation.start();
                result = true;
            }
        }
        return result;
    }

    /**
     * Ends a recording: stops and releases the recorder, removes the circle, and sends the file
     * only if the press lasted more than 1200 ms. For example, a 900 ms press shows
     * "Enregistrement trop court" and nothing is sent. After a send, the shared player is loaded
     * with the new file at position 0 without starting it.
     */
    private void touchUpRecord(RecordAnimation recordAnimation, long starttimeRecording) {
        try {
            // stop throws when too little was recorded. The catch below then releases the
            // recorder, removes the circle and shows the exception message instead of sending.
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
            RelativeLayout rll = (RelativeLayout) recordAnimation.imageViewAnimation.getParent();
            if (rll != null) {
                rll.removeView(recordAnimation.imageViewAnimation);
            }

            recordAnimation.stop();
            long timestamp = new Date().getTime();
            if (timestamp - starttimeRecording > 1200) {
                sendMessage(FirebaseConstants.DATABASE_MESSSAGE_TYPE_AUDIO);
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.setVolume(1f, 1f);
                    mMediaPlayer.setDataSource(audioFile.getPath());
                    mMediaPlayer.prepare();
                    mMediaPlayer.seekTo(0);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this,"Enregistrement trop court",Toast.LENGTH_LONG).show();
            }

        }
        catch(Exception e) {
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            RelativeLayout rll = (RelativeLayout) recordAnimation.imageViewAnimation.getParent();
            if (rll != null) {
                rll.removeView(recordAnimation.imageViewAnimation);
            }

            recordAnimation.stop();
            Toast.makeText(this,e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
        }
    }
    
}
