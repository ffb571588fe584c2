/*
 * Builds a login screen entirely in code. It is a scrolling view whose single vertical root holds
 * a brand panel, a credential form and a footer, all painted by custom Drawable classes. The
 * constructor chooses a stacked or side-by-side arrangement once, from the configuration at
 * creation time. It exposes the status line, both fields and the three buttons as package fields
 * for the caller to wire up. Provider artwork arrives in two steps: the constructor only creates
 * empty ImageViews labelled by content description, and a later loadMarks result passed to
 * setMarks fills them by matching those labels. fill prefills saved credentials and makes the
 * password visible again.
 */
package zenretec.net;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uses ScrollView so the form stays reachable when the keyboard or a short screen leaves less
 * height than the content needs.
 */
final class LoginScreen extends ScrollView {
    private static final int WHITE = 0xffffffff;
    private static final int BLACK = 0xff16266f;
    private static final int GOLD = 0x666886dc;
    /**
     * Set by providerRow to the panel that holds the provider rows; setMarks searches this
     * subtree, so it must be non-null before setMarks runs.
     */
    private LinearLayout providerContainer;
    /**
     * Computed once in the constructor; a later rotation does not change the arrangement unless
     * the view is rebuilt.
     */
    private final boolean portrait;
    private final LinearLayout brand;
    private final LinearLayout form;
    /**
     * Package-visible so the caller can post messages; the watcher installed in the constructor
     * hides it whenever its text is empty.
     */
    final TextView status;
    final EditText username;
    final EditText password;
    private final ImageButton eye;
    final Button enter;
    final Button playlist;
    final Button subscribe;
    private final Typeface regularFace;
    private final Typeface boldFace;

    /**
     * Steps run in order: fonts first, then layout orientation, then views, because the text and
     * field helpers read the typefaces and several size choices read the portrait flag.
     */
    LoginScreen(Context context) {
        super(context);
        // Loaded before any call to text, field or action, since those helpers apply regularFace
        // and boldFace to every label they create.
        regularFace = Typeface.createFromAsset(context.getAssets(),
                "login-fonts/regular.ttf");
        boldFace = Typeface.createFromAsset(context.getAssets(), "login-fonts/bold.ttf");
        // Portrait means a narrow screen that is taller than wide. A 411x891 dp phone is portrait;
        // a 800x1280 dp tablet is not, because its width is not under 600, so it gets the
        // side-by-side layout even when held upright.
        portrait = getResources().getConfiguration().screenWidthDp < 600
                && getResources().getConfiguration().screenHeightDp
                > getResources().getConfiguration().screenWidthDp;
        // Stretches the root to at least the viewport height, which lets the weighted row below
        // expand and push the footer to the bottom.
        setFillViewport(true);
        setBackground(new LoginBackdrop());
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(18), dp(24), dp(12));
        addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setPadding(0, 0, 0, 0);
        // Height 0 with weight 1 gives the row all root height left over after the footer, instead
        // of sizing it to its content.
        root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        brand = new LinearLayout(context);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER);
        brand.setPadding(dp(12), dp(10), dp(24), dp(10));
        // In the side-by-side case the brand panel takes weight 1 against the form's 1.25, about
        // 44 percent of the row width.
        row.addView(brand, portrait
                ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageView wordmark = new ImageView(context);
        wordmark.setContentDescription("MY MEDIAHUB");
        wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        wordmark.setImageDrawable(new BrandLogo(BitmapFactory.decodeResource(getResources(),
                R.drawable.tv_icon)));
        // Logo height is 180 dp in portrait. Otherwise it is 250 dp when the screen is at least
        // 500 dp tall and 200 dp when shorter; a 360 dp tall landscape phone gets 200.
        brand.addView(wordmark, new LinearLayout.LayoutParams(MATCH_PARENT,
                dp(portrait ? 180 : getResources().getConfiguration().screenHeightDp >= 500
                ? 250 : 200)));
        View brandLine = new View(context);
        brandLine.setBackground(new AccentLine(true));
        brand.addView(brandLine, new LinearLayout.LayoutParams(dp(180), dp(8)));
        TextView tagline = text("SUPPORTED PROVIDERS", 10);
        tagline.setTextColor(0xffc6e9ff);
        tagline.setGravity(Gravity.CENTER);
        tagline.setTypeface(boldFace);
        tagline.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(6);
        LinearLayout taglineRow = new LinearLayout(context);
        taglineRow.setGravity(Gravity.CENTER);
        View dash1 = new View(context);
        View dash2 = new View(context);
        dash1.setBackground(new AccentLine(false));
        dash2.setBackground(new AccentLine(false));
        taglineRow.addView(dash1, new LinearLayout.LayoutParams(dp(34), dp(5)));
        LinearLayout.LayoutParams taglineLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        taglineLp.setMargins(dp(10), 0, dp(10), 0);
        taglineRow.addView(tagline, taglineLp);
        taglineRow.addView(dash2, new LinearLayout.LayoutParams(dp(34), dp(5)));
        brand.addView(taglineRow, lp);
        // Only creates labelled, empty icons; these labels must match the names array in setMarks
        // exactly, or that icon never receives artwork.
        providerRow(brand, new String[] {"Tele TV", "IPTV Smarters Pro", "JomTV", "MS",
                "Syok TV"});
        providerRow(brand, new String[] {"FantomTV", "Chombie TV", "SK Asia", "Royal TV",
                "King TV"});
        form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(20), dp(24), dp(22));
        form.setBackground(loginFrame());
        // Elevation casts a shadow around the custom frame; the shadow colours below are only set
        // on API 28 and later, where those setters exist.
        form.setElevation(dp(12));
        if (Build.VERSION.SDK_INT >= 28) {
            form.setOutlineAmbientShadowColor(0xff020923);
            form.setOutlineSpotShadowColor(0xff020923);
        }
        // Side by side, the form's weight of 1.25 makes it slightly wider than the brand panel;
        // stacked, it spans the full width.
        LinearLayout.LayoutParams formLp = portrait
                ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.25f);
        formLp.setMargins(dp(8), dp(10), dp(8), dp(10));
        row.addView(form, formLp);
        TextView heading = text("Welcome Back", 27);
        heading.setTypeface(boldFace);
        heading.setTextSize(portrait ? 24 : 28);
        heading.setGravity(Gravity.CENTER);
        form.addView(heading);
        TextView subheading = text("Log in to your account", 14);
        subheading.setGravity(Gravity.CENTER);
        form.addView(subheading);
        // Starts empty and GONE so it takes no space until a message is set.
        status = text("", 12);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count,
                    int after) {
            }

            @Override public void onTextChanged(CharSequence value, int start, int before,
                    int count) {
                // Visibility follows the text length, so callers show or hide the message just by
                // setting its text; setting an empty string collapses the line.
                status.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override public void afterTextChanged(Editable value) {
            }
        });
        form.addView(status);
        // Suggestions are switched off so the keyboard does not offer corrections for account
        // names.
        username = field("Username", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout usernameRow = new LinearLayout(context);
        usernameRow.setGravity(Gravity.CENTER_VERTICAL);
        // The row, not the EditText, draws the rounded frame so that the icon, separator and text
        // share one outline.
        usernameRow.setBackground(frame(0x773d6095, 0xff86b7e4));
        usernameRow.addView(fieldIcon(false, 0xff5cdaff), new LinearLayout.LayoutParams(dp(40),
                dp(40)));
        separator(usernameRow);
        // Clearing the tint and background removes the field's own frame and underline, leaving
        // only the row's frame visible.
        username.setBackgroundTintList(null);
        username.setBackgroundColor(0);
        usernameRow.addView(username, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        form.addView(usernameRow, spaced(52, 14));
        LinearLayout passwordRow = new LinearLayout(context);
        passwordRow.setGravity(Gravity.CENTER_VERTICAL);
        passwordRow.setBackground(frame(0x773d6095, 0xff86b7e4));
        password = field("Password", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password starts out visible; the eye button masks it.
        password.setBackgroundColor(0);
        // setInputType with the password variation installs a masking transformation inside field,
        // so it has to be cleared afterwards for the password to start visible.
        password.setTransformationMethod(null);
        passwordRow.addView(fieldIcon(true, 0xffb77cff), new LinearLayout.LayoutParams(dp(40),
                dp(40)));
        separator(passwordRow);
        password.setBackgroundTintList(null);
        passwordRow.addView(password, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        eye = new ImageButton(context);
        eye.setImageDrawable(new Eye());
        eye.setContentDescription("Hide password");
        eye.setScaleType(ImageView.ScaleType.FIT_CENTER);
        eye.setPadding(dp(12), dp(12), dp(12), dp(12));
        eye.setBackgroundTintList(null);
        // Light variant: a transparent body with a cyan border, and a filled frame when focused or
        // pressed.
        eye.setBackground(buttonBackground(false));
        passwordRow.addView(eye, new LinearLayout.LayoutParams(dp(48), MATCH_PARENT));
        // The toggle reads the current state from the transformation method: null means visible.
        // Tracing a visible password: hidden is false, masking is installed and the label becomes
        // Show password. A second click reverses both.
        eye.setOnClickListener(ignored -> {
            boolean hidden = password.getTransformationMethod() != null;
            // Swapping the transformation method can move the cursor, so the end of the selection
            // is saved first and put back afterwards.
            int selection = password.getSelectionEnd();
            password.setTransformationMethod(hidden
                    ? null : PasswordTransformationMethod.getInstance());
            // getSelectionEnd gives -1 when there is no cursor; the clamp keeps the restored
            // position within the text length.
            if (selection >= 0) {
                password.setSelection(Math.min(selection, password.length()));
            }
            eye.setContentDescription(hidden ? "Hide password" : "Show password");
        });
        form.addView(passwordRow, spaced(52, 12));
        // The dark variant gives a white filled button with dark text, making the primary action
        // stand out from the outlined secondary buttons.
        enter = action("LOG IN", true);
        enter.setTextSize(19);
        enter.setElevation(dp(5));
        form.addView(enter, spaced(50, 16));
        LinearLayout secondary = new LinearLayout(context);
        secondary.setGravity(Gravity.CENTER_VERTICAL);
        playlist = action("Playlist", false);
        playlist.setTextSize(13);
        // Relative compound drawables use the bounds already on the drawable, so sizedIcon must
        // set them or the icon has zero size.
        playlist.setCompoundDrawablesRelative(sizedIcon(new PlaylistIcon()), null, null, null);
        playlist.setCompoundDrawablePadding(dp(6));
        playlist.setContentDescription("Saved accounts / Playlist");
        subscribe = action("Subscription", false);
        subscribe.setTextSize(13);
        subscribe.setCompoundDrawablesRelative(sizedIcon(new CalendarIcon()), null, null, null);
        subscribe.setCompoundDrawablePadding(dp(6));
        // Weights of 1 and 1.3 split the row so Subscription is about 30 percent wider than
        // Playlist, with 6 dp on each side of the gap.
        LinearLayout.LayoutParams playlistLp = new LinearLayout.LayoutParams(0, dp(42), 1);
        playlistLp.rightMargin = dp(6);
        secondary.addView(playlist, playlistLp);
        LinearLayout.LayoutParams subscribeLp = new LinearLayout.LayoutParams(0, dp(42), 1.3f);
        subscribeLp.leftMargin = dp(6);
        secondary.addView(subscribe, subscribeLp);
        form.addView(secondary, spaced(42, 10));
        TextView attribution = text("MY MEDIAHUB - EXAMPLESOFT", 10);
        attribution.setTextColor(0xffc3ddff);
        attribution.setLetterSpacing(0.08f);
        attribution.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams attrLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        attrLp.topMargin = dp(30);
        attrLp.bottomMargin = dp(12);
        LinearLayout attrRow = new LinearLayout(context);
        attrRow.setGravity(Gravity.CENTER);
        View dashL = new View(context);
        View dashR = new View(context);
        dashL.setBackground(new AccentLine(false));
        dashR.setBackground(new AccentLine(false));
        attrRow.addView(dashL, new LinearLayout.LayoutParams(dp(80), dp(6)));
        LinearLayout.LayoutParams attrTxtLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        attrTxtLp.setMargins(dp(16), 0, dp(16), 0);
        attrRow.addView(attribution, attrTxtLp);
        attrRow.addView(dashR, new LinearLayout.LayoutParams(dp(80), dp(6)));
        // Added to the root after the weighted row, so the footer always sits below the brand and
        // form and moves down as the row grows.
        root.addView(attrRow, attrLp);
        // Next moves focus from username to password; Done on the password is handled by the
        // listener below.
        username.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The keyboard's Done submits through the same click path as tapping LOG IN, so
                // whatever click listener the caller sets on enter also handles keyboard
                // submission.
                enter.performClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Prefills saved credentials and shows the password in plain text, keeping the eye's label
     * consistent with that state.
     */
    void fill(String savedUser, String savedPassword) {
        username.setText(savedUser);
        password.setText(savedPassword);
        password.setTransformationMethod(null);
        eye.setContentDescription("Hide password");
    }

    /**
     * A 1 dp by 28 dp vertical divider with 3 dp on both sides, placed between a row's icon and
     * its text field.
     */
    private void separator(LinearLayout row) {
        View line = new View(getContext());
        line.setBackgroundColor(0xff9dc9e9);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(1), dp(28));
        lp.setMargins(dp(3), 0, dp(3), 0);
        row.addView(line, lp);
    }

    /**
     * Paints the form card: a stacked outer glow, a diagonal dark fill, a clipped top highlight, a
     * cyan rim and a bright glint along the top edge. Every call recomputes geometry from the
     * current bounds and density.
     */
    private Drawable loginFrame() {
        return new Drawable() {
            // One Paint is reused for every layer, so each shader is cleared after use; otherwise
            // a solid-colour stroke later on would still paint with the old gradient.
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                float density = getResources().getDisplayMetrics().density;
                RectF rect = new RectF(bounds);
                // The 7 dp inset leaves room outside the card for the glow: the widest glow stroke
                // is 15 dp, and half of it, 7.5 dp, lies outside the rounded rectangle.
                rect.inset(7 * density, 7 * density);
                float radius = 24 * density;
                paint.setStyle(Paint.Style.STROKE);
                // Draws wide faint strokes first and narrow stronger ones on top. At i=10 the
                // alpha is 9 and the width 15 dp; at i=1 the alpha is 27 and the width 1.5 dp. The
                // overlap makes the glow strongest at the edge.
                for (int i = 10; i >= 1; i--) {
                    paint.setColor(Color.argb(9 + ((10 - i) * 2), 38, 204, 255));
                    paint.setStrokeWidth(i * 1.5f * density);
                    canvas.drawRoundRect(rect, radius, radius, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                        new int[] {0xff173a65, 0xff081b3d, 0xff020d24},
                        null, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.setShader(null);
                // Clipping to the rounded card keeps the highlight triangle from spilling past the
                // curved corners; the restore removes the clip before the rim is stroked.
                int save = canvas.save();
                Path clip = new Path();
                clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
                canvas.clipPath(clip);
                Path highlight = new Path();
                // A triangle from both top corners down to 69 percent of the height on the left
                // edge; its gradient fades out by half the height, so only the upper-left reads as
                // a sheen.
                highlight.moveTo(rect.left, rect.top);
                highlight.lineTo(rect.right, rect.top);
                highlight.lineTo(rect.left, rect.top + rect.height() * .69f);
                highlight.close();
                paint.setShader(new LinearGradient(0, rect.top, 0,
                        rect.top + rect.height() * .5f, 0x557cbee8, 0x007cbee8,
                        Shader.TileMode.CLAMP));
                canvas.drawPath(highlight, paint);
                paint.setShader(null);
                canvas.restoreToCount(save);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f * density);
                paint.setColor(0xff57e5ff);
                canvas.drawRoundRect(rect, radius, radius, paint);
                paint.setStyle(Paint.Style.FILL);
                // The radial glint and the thin line below both span only from one corner radius
                // to the other, so they never overlap the rounded corners.
                paint.setShader(new RadialGradient(rect.centerX(), rect.top,
                        Math.max(1, rect.width() * .38f),
                        new int[] {0xcc4cf4ff, 0x004cf4ff}, null, Shader.TileMode.CLAMP));
                canvas.drawOval(new RectF(rect.left + radius, rect.top - 5 * density,
                        rect.right - radius, rect.top + 5 * density), paint);
                paint.setShader(new LinearGradient(rect.left + radius, 0, rect.right - radius, 0,
                        new int[] {0x0038ecff, 0xffb7ffff, 0x0038ecff}, null,
                        Shader.TileMode.CLAMP));
                // A 2-density-unit tall bar centred on the top edge; its horizontal gradient is
                // transparent at both ends and brightest at the centre.
                canvas.drawRect(rect.left + radius, rect.top - density,
                        rect.right - radius, rect.top + density, paint);
                paint.setShader(null);
            }

            // Alpha and colour filters are ignored; the card always draws with its fixed colours.
            @Override public void setAlpha(int value) {
            }

            @Override public void setColorFilter(ColorFilter filter) {
            }

            @Override public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    /**
     * Sets 22 dp square bounds in place and returns the same drawable, ready for
     * setCompoundDrawablesRelative.
     */
    private Drawable sizedIcon(Drawable icon) {
        icon.setBounds(0, 0, dp(22), dp(22));
        return icon;
    }

    /**
     * The padding is uneven, more on the left than the right, so the glyph sits close to the
     * separator that follows it.
     */
    private ImageView fieldIcon(boolean locked, int color) {
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(new CredentialIcon(locked, color));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setPadding(dp(10), dp(9), dp(3), dp(9));
        // Hidden from accessibility because the adjacent field already announces Username or
        // Password through its content description.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 2.75, dp(24) gives
     * round(66.0) = 66 and dp(5) gives round(13.75) = 14.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Size is in scaled pixels, the TextView default unit, so labels follow the user's font scale.
     */
    private TextView text(String value, int size) {
        TextView label = new TextView(getContext());
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(WHITE);
        label.setTypeface(regularFace);
        return label;
    }

    /**
     * The hint doubles as the content description, so screen readers name the field even after
     * text has been typed.
     */
    private EditText field(String hint, int inputType) {
        EditText edit = new EditText(getContext());
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        edit.setTextSize(16);
        edit.setTypeface(regularFace);
        edit.setTextColor(WHITE);
        edit.setHintTextColor(0xffc4d1f4);
        edit.setHint(hint);
        edit.setContentDescription(hint);
        edit.setPadding(dp(14), dp(4), dp(10), dp(4));
        edit.setBackground(frame(0x773d6095, 0xff86b7e4));
        return edit;
    }

    /**
     * Full-width params with a fixed height and a top margin, both in dp; spaced(52, 14) gives a
     * 52 dp row with 14 dp above it.
     */
    private LinearLayout.LayoutParams spaced(int height, int margin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(height));
        lp.topMargin = dp(margin);
        return lp;
    }

    /**
     * A rounded rectangle with 10 dp corners and a 1 dp border; fills with alpha, such as 0x77 in
     * the field rows, let the backdrop show through.
     */
    private GradientDrawable frame(int fill, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(dp(1), border);
        drawable.setCornerRadius(dp(10));
        return drawable;
    }

    /**
     * A StateListDrawable uses the first state set that matches, so focused and pressed are added
     * before the empty set, which acts as the fallback for every other state.
     */
    private Drawable buttonBackground(boolean dark) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused},
                frame(dark ? WHITE : 0x88658fe8, 0xff70baff));
        states.addState(new int[] {android.R.attr.state_pressed},
                frame(dark ? WHITE : 0x88658fe8, 0xff70baff));
        // The dark normal state is a two-stop gradient with white at both ends, which renders as
        // solid white; the light normal state is transparent with only a border.
        GradientDrawable normal = dark ? new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[] {WHITE, WHITE})
                : frame(0, 0xff4bdff3);
        normal.setCornerRadius(dp(10));
        states.addState(new int[] {}, normal);
        return states;
    }

    private Button action(String value, boolean dark) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(18);
        button.setTypeface(boldFace);
        button.setBackgroundTintList(null);
        button.setTextColor(dark ? 0xff172574 : WHITE);
        button.setBackground(buttonBackground(dark));
        button.setPadding(dp(12), 0, dp(12), 0);
        // Clearing the platform minimum width lets the weighted secondary buttons shrink to their
        // share of the row on narrow screens.
        button.setMinWidth(0);
        return button;
    }

    /**
     * Adds one centred, 28 dp tall row of 26 dp icon slots, each labelled with a provider name and
     * left empty until setMarks supplies artwork.
     */
    private void providerRow(LinearLayout parent, String[] names) {
        LinearLayout rowLayout = new LinearLayout(getContext());
        rowLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(28));
        lp.topMargin = dp(8);
        parent.addView(rowLayout, lp);
        for (String name : names) {
            ImageView icon = new ImageView(getContext());
            icon.setContentDescription(name);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Icons draw at 80 percent opacity so the artwork stays below the form in visual
            // weight.
            icon.setAlpha(.80f);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(26), dp(26));
            iconLp.leftMargin = dp(6);
            iconLp.rightMargin = dp(6);
            rowLayout.addView(icon, iconLp);
        }
        // Overwritten on each call with the same parent, so after both rows it points at the brand
        // panel that holds them.
        providerContainer = parent;
    }

    /**
     * Static and needs only a Context, so the artwork can be loaded apart from any LoginScreen.
     * The result is indexed 0 to 9, matching the order of the names in setMarks.
     */
    static Drawable[] loadMarks(Context context) throws Exception {
        Drawable[] drawables = new Drawable[10];
        for (int i = 0; i < drawables.length; i++) {
            // try-with-resources closes each asset stream before the next file is opened. A
            // missing file makes open throw and stops the whole load.
            try (InputStream input = context.getAssets().open("providers/provider-" + i + ".png")) {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                // BitmapFactory returns null for data it cannot decode, so that case is turned
                // into an IOException rather than leaving a null in the array.
                if (bitmap == null) {
                    throw new IOException("Provider artwork missing");
                }
                drawables[i] = new Mark(bitmap);
            }
        }
        return drawables;
    }

    /**
     * Pairs names and drawables by index and stops at the shorter array; passing a 5-element array
     * fills only the first provider row.
     */
    void setMarks(Drawable[] drawables) {
        String[] names = {"Tele TV", "IPTV Smarters Pro", "JomTV", "MS", "Syok TV",
                "FantomTV", "Chombie TV", "SK Asia", "Royal TV", "King TV"};
        for (int i = 0; i < names.length && i < drawables.length; i++) {
            setMark(providerContainer, names[i], drawables[i]);
        }
    }

    /**
     * A depth-first search over the subtree. Every ImageView whose description equals the name
     * gets the drawable, and matched views are not searched further. Views whose description
     * matches no name are left unchanged.
     */
    private void setMark(View view, String name, Drawable drawable) {
        if (view instanceof ImageView && name.equals(view.getContentDescription())) {
            ((ImageView) view).setImageDrawable(drawable);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setMark(group.getChildAt(i), name, drawable);
            }
        }
    }

    /**
     * Draws a cropped part of the bitmap as a white silhouette, scaled to fit the bounds with its
     * aspect ratio kept and centred.
     */
    private static final class BrandLogo extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Bitmap bitmap;

        BrandLogo(Bitmap bitmap) {
            this.bitmap = bitmap;
            // The matrix sets red, green and blue to 255 and computes alpha as 2 x red - 120,
            // clamped to 0..255. A source red of 60 or less becomes fully transparent, 120 gives
            // alpha 120, and 188 or more becomes opaque.
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                    0, 0, 0, 0, 255,
                    0, 0, 0, 0, 255,
                    0, 0, 0, 0, 255,
                    2, 0, 0, 0, -120,
            })));
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Crops to fixed fractions of the bitmap. On a 512 x 512 source that is the rectangle
            // from (90,100) to (425,420), 335 by 320 pixels.
            Rect glyph = new Rect(Math.round(bitmap.getWidth() * 90f / 512f),
                    Math.round(bitmap.getHeight() * 100f / 512f),
                    Math.round(bitmap.getWidth() * 425f / 512f),
                    Math.round(bitmap.getHeight() * 420f / 512f));
            // Takes the smaller of the two scale factors so the crop fits inside the bounds. A 335
            // x 320 crop in 600 x 200 bounds scales by 0.625 to about 209 x 200, centred
            // horizontally.
            float scale = Math.min(bounds.width() / (float) glyph.width(),
                    bounds.height() / (float) glyph.height());
            float width = glyph.width() * scale;
            float height = glyph.height() * scale;
            canvas.drawBitmap(bitmap, glyph, new RectF(bounds.exactCenterX() - width / 2,
                    bounds.exactCenterY() - height / 2, bounds.exactCenterX() + width / 2,
                    bounds.exactCenterY() + height / 2), paint);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * A horizontal bar that fades to transparent at both ends; with glint set it adds a soft
     * radial glow behind it and a white centre stop.
     */
    private static final class AccentLine extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean glint;

        AccentLine(boolean glint) {
            this.glint = glint;
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float centerX = bounds.exactCenterX();
            float centerY = bounds.exactCenterY();
            float width = bounds.width();
            float height = bounds.height();
            if (glint) {
                paint.setShader(new RadialGradient(centerX, centerY, Math.max(1, width * .5f),
                        new int[] {0xbb39ddff, 0x0040cfff}, null, Shader.TileMode.CLAMP));
                canvas.drawOval(new RectF(bounds), paint);
            }
            paint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
                    new int[] {0x003ce9ff, 0xff4ceaff, glint ? 0xffffffff : 0xff4ceaff,
                            0xff4ceaff, 0x003ce9ff}, null, Shader.TileMode.CLAMP));
            // The bar is 24 percent of the bounds height but at least 2 pixels. For 8 dp at
            // density 3 (24 px), each half is 2.88 px, so the bar is about 5.8 px thick.
            canvas.drawRect(bounds.left, centerY - Math.max(1, height * .12f),
                    bounds.right, centerY + Math.max(1, height * .12f), paint);
            paint.setShader(null);
        }

        /**
         * These setters are ignored; the line always uses its built-in colours.
         */
        @Override public void setAlpha(int alpha) {
        }

        @Override public void setColorFilter(ColorFilter filter) {
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Full-screen background: a dark diagonal gradient, soft radial spots, a blue curved sheet at
     * the top left and a violet one at the bottom right, each with a glowing edge. All positions
     * are fractions of the bounds, so it scales to any size.
     */
    private static final class LoginBackdrop extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Fills the whole rectangle with a radial gradient that fades from the colour to the same
         * RGB at zero alpha, for example from 0x991744b0 to 0x001744b0, so only a soft round spot
         * shows.
         */
        private void spot(Canvas canvas, float x, float y, float radius, int color,
                RectF bounds) {
            paint.setShader(new RadialGradient(x, y, Math.max(1, radius),
                    new int[] {color, color & 0x00ffffff}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(bounds, paint);
            paint.setShader(null);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width();
            float height = bounds.height();
            int save = canvas.save();
            // Translating to the bounds origin lets all later coordinates run from 0 to width and
            // 0 to height.
            canvas.translate(bounds.left, bounds.top);
            RectF full = new RectF(0, 0, width, height);
            // The solid fill under the gradient is what makes the OPAQUE result of getOpacity
            // hold.
            canvas.drawColor(0xff02081e);
            paint.setShader(new LinearGradient(0, 0, width, height, new int[] {
                    0xff071a55, 0xff02081e, 0xff03091d
            }, null, Shader.TileMode.CLAMP));
            canvas.drawRect(full, paint);
            paint.setShader(null);
            spot(canvas, width * .03f, height * .04f, width * .42f, 0x991744b0, full);
            // A crescent between two curves that both run from the left edge to the top edge;
            // close joins the inner curve back to the start.
            Path blueSheet = new Path();
            blueSheet.moveTo(0, height * .29f);
            blueSheet.cubicTo(width * .10f, height * .18f, width * .18f, height * .04f,
                    width * .42f, 0);
            blueSheet.lineTo(width * .16f, 0);
            blueSheet.cubicTo(width * .09f, height * .10f, width * .04f, height * .18f,
                    0, height * .21f);
            blueSheet.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, height * .29f, width * .29f, 0,
                    new int[] {0x33224abd, 0xaa156bf1, 0xff2bcaff},
                    null, Shader.TileMode.CLAMP));
            canvas.drawPath(blueSheet, paint);
            paint.setShader(null);
            // Repeats only the outer curve of the sheet, so the glow follows that edge and not the
            // closing inner edge.
            Path blueEdge = new Path();
            blueEdge.moveTo(0, height * .29f);
            blueEdge.cubicTo(width * .10f, height * .18f, width * .18f, height * .04f,
                    width * .42f, 0);
            // Stroke width is a fraction of the view width: on a 1080 px wide screen the base is
            // about 1.3 px and the widest glow pass about 23 px.
            glowPath(canvas, blueEdge, width * .0012f);
            // Mirrors the blue sheet in the bottom-right corner, between the right edge and the
            // bottom edge.
            Path violetSheet = new Path();
            violetSheet.moveTo(width, height * .79f);
            violetSheet.cubicTo(width * .92f, height * .93f, width * .72f, height * .98f,
                    width * .63f, height);
            violetSheet.lineTo(width * .83f, height);
            violetSheet.cubicTo(width * .94f, height * .93f, width * .98f, height * .88f,
                    width, height * .86f);
            violetSheet.close();
            paint.setShader(new LinearGradient(width, height * .78f, width * .72f, height,
                    new int[] {0xff2ddfff, 0xaa1765f2, 0x00224ea8},
                    null, Shader.TileMode.CLAMP));
            canvas.drawPath(violetSheet, paint);
            paint.setShader(null);
            Path rightEdge = new Path();
            rightEdge.moveTo(width, height * .79f);
            rightEdge.cubicTo(width * .92f, height * .93f, width * .72f, height * .98f,
                    width * .63f, height);
            glowPath(canvas, rightEdge, width * .0014f);
            // A single thin stroke, at least 1 px, fading out toward the bottom edge, with no glow
            // passes.
            Path leftLine = new Path();
            leftLine.moveTo(0, height * .83f);
            leftLine.cubicTo(width * .08f, height * .92f, width * .19f, height * .98f,
                    width * .27f, height);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, width * .001f));
            paint.setShader(new LinearGradient(0, height * .83f, width * .27f, height,
                    0x994972ff, 0x00163fca, Shader.TileMode.CLAMP));
            canvas.drawPath(leftLine, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            spot(canvas, width * .25f, height * .025f, width * .13f, 0x9918bcff, full);
            spot(canvas, width * .95f, height * .85f, width * .12f, 0x9910b9ff, full);
            // Restoring to the saved count undoes the translation, so later drawing on the same
            // canvas is not shifted.
            canvas.restoreToCount(save);
        }

        /**
         * Nine overlapping strokes, each with alpha 10, run from 18 x width down to 2 x width. The
         * centre is covered by every pass and looks brightest, the outer band by only one. A
         * bright core stroke of at least 1 px is drawn last.
         */
        private void glowPath(Canvas canvas, Path path, float width) {
            paint.setStyle(Paint.Style.STROKE);
            for (int i = 9; i > 0; i--) {
                paint.setColor(Color.argb(10, 34, 192, 255));
                paint.setStrokeWidth(i * width * 2);
                canvas.drawPath(path, paint);
            }
            paint.setColor(0xff89f4ff);
            paint.setStrokeWidth(Math.max(1, width));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override public void setAlpha(int alpha) {
        }

        @Override public void setColorFilter(ColorFilter filter) {
        }

        @Override public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Drawn on a 24-unit grid that is scaled to the bounds, so the icon keeps its shape at any
     * size; the 1.8 stroke width is scaled too.
     */
    private static final class PlaylistIcon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlaylistIcon() {
            paint.setColor(0xff59ecff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            int[] rows = {5, 11, 17};
            for (int y : rows) {
                canvas.drawCircle(3, y, .7f, paint);
                // The third row ends at 13 instead of 21, leaving room for the play triangle at
                // the lower right.
                canvas.drawLine(7, y, y == 17 ? 13 : 21, y, paint);
            }
            Path play = new Path();
            play.moveTo(17, 14);
            play.lineTo(22, 18);
            play.lineTo(17, 22);
            play.close();
            canvas.drawPath(play, paint);
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * A calendar outline on the same 24-unit grid: a rounded body, a header divider at y 11 and
     * two binding posts that extend above the body.
     */
    private static final class CalendarIcon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CalendarIcon() {
            paint.setColor(0xff59ecff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            canvas.drawRoundRect(3, 5, 21, 22, 2, 2, paint);
            canvas.drawLine(3, 11, 21, 11, paint);
            canvas.drawLine(8, 2, 8, 8, paint);
            canvas.drawLine(16, 2, 16, 8, paint);
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Draws a padlock when locked is true, otherwise a person outline, in the given colour on the
     * 24-unit grid.
     */
    private static final class CredentialIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean lock;

        CredentialIcon(boolean locked, int color) {
            lock = locked;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            if (lock) {
                canvas.drawRoundRect(4, 10, 20, 22, 2, 2, paint);
                // A 180-degree sweep starting at 180 degrees draws the upper half of the oval,
                // forming the shackle above the lock body.
                canvas.drawArc(7, 2, 17, 16, 180, 180, false, paint);
                canvas.drawCircle(12, 15, 1f, paint);
                canvas.drawLine(12, 16, 12, 18, paint);
            } else {
                canvas.drawCircle(12, 7, 4, paint);
                // Only the top half of this oval is drawn, so the shoulder arc reaches from y 14
                // down to the oval's centre at 21.5 and stays inside the grid.
                canvas.drawArc(3, 14, 21, 29, 180, 180, false, paint);
            }
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * An almond outline made of two quadratic curves between (2,12) and (22,12), with a circle for
     * the pupil, always in white.
     */
    private static final class Eye extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Eye() {
            paint.setColor(WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int save = canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
            Path eye = new Path();
            eye.moveTo(2, 12);
            eye.quadTo(12, 1, 22, 12);
            eye.quadTo(12, 23, 2, 12);
            canvas.drawPath(eye, paint);
            canvas.drawCircle(12, 12, 3, paint);
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Shows provider artwork clipped to a circle with a thin cyan ring, centred in the bounds.
     */
    private static final class Mark extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Bitmap image;

        Mark(Bitmap source) {
            // Scaled once to 80 x 80 here, so every draw works from a small bitmap whatever the
            // source size.
            image = Bitmap.createScaledBitmap(source, 80, 80, true);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Uses the shorter side so the circle fits in non-square bounds; 26 dp at density 3
            // gives a 78 px circle.
            float size = Math.min(bounds.width(), bounds.height());
            float radius = size / 2;
            RectF full = new RectF(bounds.exactCenterX() - radius,
                    bounds.exactCenterY() - radius, bounds.exactCenterX() + radius,
                    bounds.exactCenterY() + radius);
            Path circle = new Path();
            circle.addOval(full, Path.Direction.CW);
            int save = canvas.save();
            canvas.clipPath(circle);
            canvas.drawBitmap(image, null, full, paint);
            canvas.restoreToCount(save);
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setColor(0xff59dfff);
            ring.setStyle(Paint.Style.STROKE);
            float stroke = size * .025f;
            ring.setStrokeWidth(Math.max(1, stroke));
            // The ring width is 2.5 percent of the size, at least 1 px; for a 78 px circle that is
            // 1.95 px. Insetting by that amount pulls the stroke inward so it is not cut off at
            // the clip edge.
            full.inset(stroke, stroke);
            canvas.drawOval(full, ring);
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
