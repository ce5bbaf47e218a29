/*
 * Builds the app's Android interface in code. A GuardViews instance picks a light or dark palette
 * once, from the context's night-mode setting, and its factory methods create and style text,
 * buttons, rows, cards, inputs and progress bars from that palette. The Icon view draws named
 * glyphs on a 24-unit grid. iconDrawable wraps an Icon in a Drawable so it can serve as a compound
 * drawable. GuardSwitch is an inner class that reads ink, line and amber from its enclosing
 * instance, so it can only be created through a GuardViews object. Composite builders such as
 * header, entry and card nest column and row layouts and attach children with add.
 */
package com.evlebex.nativeandroid.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.text.LineBreakConfig;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.evlebex.nativeandroid.R;

public final class GuardViews {

    /**
     * Draws one glyph chosen by name with a single stroked paint. Any name that no case matches
     * falls through to a plain right-pointing arrow.
     */
    public static final class Icon extends View {
        private final String name;
        private final int color;
        /**
         * Reused across draws. onDraw sets colour, style, width, cap and join at the start of
         * every pass, so cases only need to undo changes they make partway through a glyph.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path path = new Path();

        public Icon(Context context) {
            this(context, "info", Color.rgb(26, 59, 51));
        }

        public Icon(Context context, String name, int color) {
            super(context);
            this.name = name;
            this.color = color;
            // Hidden from accessibility services, so the glyph never gets focus or a spoken label
            // of its own.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        private void line(Canvas c, float x1, float y1, float x2, float y2) {
            c.drawLine(x1, y1, x2, y2, paint);
        }

        // Icons are drawn on a 24x24 grid scaled to the padded content area.
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            // Maps the 24-unit grid onto the padded content box. For example, a 48px view with 6px
            // padding on each side leaves 36px, a scale of 1.5, so grid point 12 lands at 6 + 18 =
            // 24px, the centre.
            canvas.scale((getWidth() - getPaddingLeft() - getPaddingRight()) / 24f,
                    (getHeight() - getPaddingTop() - getPaddingBottom()) / 24f);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The path field is shared between passes and between glyphs, so it must be cleared
            // before any case appends to it.
            path.reset();
            switch (name) {
                case "shield": case "shieldHalf": case "shieldCheckered": case "lockShield":
                    path.moveTo(12, 2); path.lineTo(21, 6); path.lineTo(20, 14);
                    path.quadTo(18, 20, 12, 23); path.quadTo(6, 20, 4, 14); path.lineTo(3, 6); path.close();
                    canvas.drawPath(path, paint);
                    // Clips to the shield outline, then fills grid columns 0 to 12. Only the left
                    // half inside the shield is solid, and the stroke style is restored
                    // afterwards.
                    if (name.equals("shieldHalf")) { canvas.save(); canvas.clipPath(path); paint.setStyle(Paint.Style.FILL); canvas.drawRect(0,0,12,24,paint); canvas.restore(); paint.setStyle(Paint.Style.STROKE); }
                    if (name.equals("lockShield")) { canvas.drawRoundRect(8,11,16,18,1,1,paint); canvas.drawArc(9,7,15,14,180,180,false,paint); }
                    // Within the clipped shield, fills the top-left and bottom-right quadrants to
                    // give a two-by-two checker.
                    if (name.equals("shieldCheckered")) { canvas.save(); canvas.clipPath(path); paint.setStyle(Paint.Style.FILL); canvas.drawRect(0,0,12,12,paint); canvas.drawRect(12,12,24,24,paint); canvas.restore(); paint.setStyle(Paint.Style.STROKE); }
                    break;
                case "chart":
                    line(canvas,3,21,22,21); line(canvas,6,16,6,19); line(canvas,12,10,12,19); line(canvas,18,4,18,19); break;
                case "refresh":
                    // The arc starts at 35 degrees and sweeps 300, measured clockwise from three
                    // o'clock. That leaves a 60-degree gap on the right, where the two arrowhead
                    // strokes meet at (20,10).
                    canvas.drawArc(4,4,20,20,35,300,false,paint); line(canvas,20,4,20,10); line(canvas,20,10,14,10); break;
                case "routeTab":
                    paint.setStyle(Paint.Style.FILL); canvas.drawCircle(6,4,3,paint); canvas.drawCircle(18,20,3,paint);
                    paint.setStyle(Paint.Style.STROKE); path.moveTo(6,7); path.cubicTo(6,14,18,9,18,17); canvas.drawPath(path,paint); break;
                case "chartTab":
                    paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(3,11,7,20,1,1,paint); canvas.drawRoundRect(10,4,14,20,1,1,paint); canvas.drawRoundRect(17,8,21,20,1,1,paint);
                    paint.setStyle(Paint.Style.STROKE); line(canvas,2,23,22,23); break;
                case "list":
                    canvas.drawRoundRect(2,3,22,21,2,2,paint); for (int y=7;y<=17;y+=5){ canvas.drawCircle(6,y,.5f,paint); line(canvas,10,y,18,y);} break;
                case "speed":
                    canvas.drawArc(2,3,22,23,180,180,false,paint); line(canvas,12,13,18,7); canvas.drawCircle(12,13,2,paint); break;
                case "search":
                    canvas.drawCircle(10,10,6,paint); line(canvas,15,15,21,21); break;
                case "route":
                    canvas.drawCircle(5,5,2.5f,paint); canvas.drawCircle(19,19,2.5f,paint);
                    path.moveTo(8,5); path.lineTo(17,5); path.cubicTo(24,5,21,12,15,12); path.lineTo(9,12); path.cubicTo(2,12,2,19,8,19); path.lineTo(16,19); canvas.drawPath(path,paint); break;
                case "bell":
                    path.moveTo(4,17); path.lineTo(6,14); path.lineTo(6,8); path.cubicTo(6,0,18,0,18,8); path.lineTo(18,14); path.lineTo(20,17); path.close();
                    canvas.drawPath(path,paint); canvas.drawArc(9,17,15,24,0,180,false,paint); break;
                case "gear":
                    // Eight teeth, each a short vertical stroke from y=1 to y=5, rotated in
                    // 45-degree steps about the centre. y=5 is the top of the radius-7 ring, so
                    // each tooth ends on it.
                    canvas.drawCircle(12,12,7,paint); canvas.drawCircle(12,12,2.5f,paint); for(int i=0;i<8;i++){canvas.save();canvas.rotate(i*45,12,12);line(canvas,12,1,12,5);canvas.restore();} break;
                case "personFilled":
                    // The disc is drawn into an offscreen layer, so the CLEAR blend mode cuts the
                    // head and shoulders out of that disc only, not out of whatever lies beneath
                    // the view. The blend mode is reset to null because the top of onDraw does not
                    // reset it.
                    int layer = canvas.saveLayer(0,0,24,24,null); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,12,10,paint); paint.setBlendMode(BlendMode.CLEAR); canvas.drawCircle(12,8,3.2f,paint); canvas.drawOval(5,13,19,26,paint); paint.setBlendMode(null); canvas.restoreToCount(layer); paint.setStyle(Paint.Style.STROKE);
                    break;
                case "lock":
                    canvas.drawRoundRect(5,10,19,22,3,3,paint); canvas.drawArc(8,2,16,16,180,180,false,paint); break;
                case "star": case "starFill":
                    // Builds a ten-point star outline starting straight up, stepping 36 degrees
                    // and alternating radius 10 and 4.5. For example, i=0 gives (12,2) and i=1
                    // gives about (14.6,8.4).
                    for(int i=0;i<10;i++){double a=-Math.PI/2+i*Math.PI/5;float r=i%2==0?10:4.5f;float x=12+(float)Math.cos(a)*r,y=12+(float)Math.sin(a)*r;if(i==0)path.moveTo(x,y);else path.lineTo(x,y);} path.close();
                    if(name.equals("starFill"))paint.setStyle(Paint.Style.FILL); canvas.drawPath(path,paint); paint.setStyle(Paint.Style.STROKE); break;
                case "arrowRight":
                    line(canvas,3,12,21,12); line(canvas,14,5,21,12); line(canvas,14,19,21,12); break;
                case "check": line(canvas,4,12,10,18); line(canvas,10,18,21,5); break;
                case "person":
                    canvas.drawCircle(12,12,10,paint); canvas.drawCircle(12,9,3,paint); canvas.drawArc(5,14,19,25,195,150,false,paint); break;
                case "destination":
                    // Switches the paint to white for the cut-out arrow. The next pass sets the
                    // configured colour again at its start.
                    paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,12,11,paint); paint.setColor(Color.WHITE); path.moveTo(12,4); path.lineTo(18,19); path.lineTo(12,14); path.lineTo(6,19); path.close(); canvas.drawPath(path,paint); paint.setStyle(Paint.Style.STROKE); break;
                case "stethoscope":
                    // The path is reset between the earpiece curve and the tube curve so that each
                    // drawPath strokes only its own segment.
                    path.moveTo(3,4); path.cubicTo(3,16,13,16,13,4); canvas.drawPath(path,paint); line(canvas,3,4,5,4);line(canvas,11,4,13,4); path.reset(); path.moveTo(8,13); path.cubicTo(8,24,20,24,20,14); canvas.drawPath(path,paint); canvas.drawCircle(20,11,2.5f,paint); break;
                case "sliders":
                    line(canvas,2,5,22,5); line(canvas,2,12,22,12); line(canvas,2,19,22,19); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(7,5,2.5f,paint); canvas.drawCircle(17,12,2.5f,paint); canvas.drawCircle(10,19,2.5f,paint); paint.setStyle(Paint.Style.STROKE); break;
                case "key":
                    canvas.drawCircle(8,7,4,paint); path.moveTo(8,11); path.lineTo(8,22); path.lineTo(12,18); path.lineTo(9,15); path.lineTo(12,12); canvas.drawPath(path,paint); canvas.drawCircle(8,6,.7f,paint); break;
                case "info": canvas.drawCircle(12,12,10,paint); line(canvas,12,10,12,17); canvas.drawCircle(12,6,.7f,paint); break;
                case "chevron": line(canvas,9,5,16,12); line(canvas,16,12,9,19); break;
                case "down": line(canvas,5,9,12,16); line(canvas,12,16,19,9); break;
                case "hand":
                    path.moveTo(6, 11); path.lineTo(6, 6); path.quadTo(6, 3, 8, 6); path.lineTo(8, 12);
                    path.lineTo(8, 3); path.quadTo(10, 1, 11, 4); path.lineTo(11, 12);
                    path.lineTo(11, 3); path.quadTo(13, 1, 14, 4); path.lineTo(14, 12);
                    path.lineTo(14, 6); path.quadTo(17, 4, 17, 8); path.lineTo(17, 15);
                    path.lineTo(19, 12); path.quadTo(22, 12, 20, 16); path.lineTo(17, 21);
                    path.quadTo(8, 26, 6, 17); path.lineTo(5, 13); path.quadTo(4, 10, 6, 11);
                    canvas.drawPath(path, paint);
                    break;
                default:
                    // Fallback arrow for unknown names.
                    line(canvas,4,12,20,12); line(canvas,14,6,20,12); line(canvas,20,12,14,18); break;
            }
            // Pops the translate and scale so later drawing on this canvas uses the view's own
            // coordinates.
            canvas.restore();
        }
    }

    /**
     * Shows the dog_icon drawable stretched to fill the whole view, with no padding applied.
     */
    public static final class DogMark extends View {
        private final Drawable artwork;

        public DogMark(Context context) {
            super(context);
            // mutate gives this view its own drawable state, so changing bounds here does not
            // touch other users of the same resource.
            artwork = context.getDrawable(R.drawable.dog_icon).mutate();
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDraw(Canvas canvas) {
            // Bounds are set on every draw so the artwork follows the current size after any
            // relayout.
            artwork.setBounds(0, 0, getWidth(), getHeight());
            artwork.draw(canvas);
        }
    }

    /**
     * A toggle drawn entirely in onDraw: a 51x31 dp pill track with a white thumb that sits left
     * when off and right when on.
     */
    public final class GuardSwitch extends CompoundButton {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public GuardSwitch() {
            super(context);
            // Removing the button drawable and background leaves onDraw as the only thing that
            // paints.
            setButtonDrawable(null);
            setMinWidth(dp(51)); setMinHeight(dp(44)); setFocusable(true); setBackground(null);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Prefers 51x44 dp. resolveSize lets an EXACTLY or AT_MOST spec from the parent
            // override that.
            setMeasuredDimension(resolveSize(dp(51), widthMeasureSpec), resolveSize(dp(44), heightMeasureSpec));
        }

        @Override protected void onDraw(Canvas canvas) {
            // Centres the 51x31 dp track inside whatever size the view received.
            float left = (getWidth() - dp(51)) / 2f, top = (getHeight() - dp(31)) / 2f;
            paint.setColor(isChecked() ? ink : line);
            // Alpha is set after setColor because setColor replaces the alpha with the colour's
            // own. Disabled gives 115/255, about 45 percent.
            paint.setAlpha(isEnabled() ? 255 : 115);
            canvas.drawRoundRect(left, top, left + dp(51), top + dp(31), dp(16), dp(16), paint);
            paint.setColor(Color.WHITE);
            paint.setAlpha(isEnabled() ? 255 : 180);
            // A radius of 13.5 dp at 15.5 or 35.5 dp from the track's left edge leaves a 2 dp
            // inset at either end of the 51 dp track.
            canvas.drawCircle(left + (isChecked() ? dp(35.5f) : dp(15.5f)), top + dp(15.5f), dp(13.5f), paint);
            if (isFocused()) {
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(amber);
                canvas.drawRoundRect(left, top, left + dp(51), top + dp(31), dp(16), dp(16), paint);
                // Style goes back to FILL because the paint is kept between draws, and the next
                // track would otherwise be drawn as an outline.
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * Redraws the thumb at once when the state changes from code, not just from a tap.
         */
        @Override public void setChecked(boolean checked) { super.setChecked(checked); invalidate(); }

        /**
         * Reports itself as a Switch so accessibility services describe it as an on/off switch.
         */
        @Override public CharSequence getAccessibilityClassName() { return Switch.class.getName(); }
    }

    public final Context context;
    /**
     * Palette values resolved once in the constructor. They are final, so a later day/night change
     * needs a new GuardViews.
     */
    public final int accent, paper, surface, primary, secondary, line, ink, selectionTint, amber, red;

    public GuardViews(Context context) {
        this.context=context; ink=Color.rgb(26,59,51); amber=Color.rgb(242,168,56); red=Color.rgb(166,49,41);
        // Dark mode means the night bits of uiMode equal UI_MODE_NIGHT_YES. ink, amber and red are
        // the same in both modes.
        boolean dark=(context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)==android.content.res.Configuration.UI_MODE_NIGHT_YES;
        accent=dark?Color.rgb(174,205,191):ink; selectionTint=dark?Color.argb(30,174,205,191):Color.argb(18,26,59,51); paper=Color.parseColor(dark?"#121A17":"#F7F5EB"); surface=Color.parseColor(dark?"#202622":"#FFFFFF");
        primary=Color.parseColor(dark?"#F4F4EF":"#111411"); secondary=Color.parseColor(dark?"#A4ABA6":"#7F837F"); line=Color.parseColor(dark?"#414A43":"#E2E4DF");
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, dp(51) is 140.25,
     * which becomes 140.
     */
    public int dp(float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    public LinearLayout column() { LinearLayout l=new LinearLayout(context); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * A vertical column that never measures wider than maxWidthDp. For example, a 1200px offer
     * with a 600 dp cap at density 1.5 is forced to exactly 900px, and smaller offers pass through
     * unchanged.
     */
    public LinearLayout pageColumn(int maxWidthDp) {
        LinearLayout l=new LinearLayout(context){
            @Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
                int width=Math.min(MeasureSpec.getSize(widthMeasureSpec),dp(maxWidthDp));
                super.onMeasure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),heightMeasureSpec);
            }
        }; l.setOrientation(LinearLayout.VERTICAL); return l;
    }
    public LinearLayout row() { LinearLayout l=new LinearLayout(context); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    /**
     * Base text factory used by most builders here. It turns on the tabular-figures font feature
     * so digits line up in columns. When disabled it fades to 45 percent alpha, and when clickable
     * it reports itself to accessibility as a Button.
     */
    public TextView text(String value,float sp,boolean bold){ TextView v=new TextView(context){
        @Override protected void drawableStateChanged(){ super.drawableStateChanged(); setAlpha(isEnabled()?1f:.45f); }
        @Override public CharSequence getAccessibilityClassName(){ return (isClickable()?Button.class:TextView.class).getName(); }
    }; v.setText(value); v.setTextSize(sp); v.setTextColor(primary); v.setFontFeatureSettings("tnum"); if(bold)v.setTypeface(Typeface.create("sans-serif",Typeface.BOLD)); return v; }
    public TextView caption(String value){ TextView v=text(value,13,false); v.setTextColor(secondary); return v; }

    public GradientDrawable shape(int color,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * The coloured rounded shape is the content. The white shape of the same radius is the mask,
     * which keeps the ripple inside the rounded corners.
     */
    public void ripple(View view,int color,int radius){ view.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#241A3B33")),shape(color,radius),shape(Color.WHITE,radius))); }
    public LinearLayout card(){ LinearLayout l=column(); l.setPadding(dp(24),dp(24),dp(24),dp(24)); l.setBackground(shape(surface,26)); return l; }
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each child spans the parent's width at its
     * natural height, with below dp of space after it.
     */
    public void add(LinearLayout p,View v,int below){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.bottomMargin=dp(below); p.addView(v,lp); }
    /**
     * A fixed-height spacer, 1px wide and h dp tall.
     */
    public void gap(LinearLayout p,int h){ p.addView(new View(context),new LinearLayout.LayoutParams(1,dp(h))); }
    public void divider(LinearLayout p){ View v=new View(context); v.setBackgroundColor(line); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(1)); lp.topMargin=dp(12); lp.bottomMargin=dp(12); p.addView(v,lp); }
    /**
     * subtitle must not be null. An empty subtitle adds no caption and no margin under the
     * headline. Strict line breaking is applied only on API 33 and up, where setLineBreakStyle
     * exists.
     */
    public LinearLayout header(String kicker,String headline,String subtitle){ LinearLayout l=column(); l.setPadding(0,dp(14),0,dp(14)); TextView k=caption(kicker); k.setTextSize(11); k.setLetterSpacing(.22f); k.setTypeface(null,Typeface.BOLD); add(l,k,10); TextView h=text(headline,32,true); if(Build.VERSION.SDK_INT>=33){h.setLineBreakStyle(LineBreakConfig.LINE_BREAK_STYLE_STRICT);}h.setPadding(0,0,dp(8),0);h.setLineSpacing(0f,1.08f); add(l,h,subtitle.isEmpty()?0:8); if(!subtitle.isEmpty())add(l,caption(subtitle),0); return l; }
    public TextView button(String title, Runnable action){ return button(title,ink,Color.WHITE,action); }
    /**
     * Background and press feedback come from ripple with a 20 dp radius, and each click runs the
     * given action.
     */
    public TextView button(String title, int fill, int color, Runnable action){ TextView b=text(title,17,true); b.setTextColor(color); b.setGravity(Gravity.CENTER); b.setPadding(dp(20),dp(17),dp(20),dp(17)); b.setMinHeight(dp(62)); ripple(b,fill,20); b.setOnClickListener(v->action.run()); b.setFocusable(true); return b; }
    public TextView smallButton(String title, Runnable action){ TextView b=text(title,14,false); b.setTextColor(primary); b.setGravity(Gravity.CENTER); b.setPadding(dp(10),dp(8),dp(10),dp(8)); b.setMinHeight(dp(44)); ripple(b,surface,12); b.setOnClickListener(v->action.run()); b.setFocusable(true); return b; }
    /**
     * Adapts an Icon view to the Drawable interface. Each draw lays the view out to the current
     * bounds so its grid scaling matches them. The intrinsic size is sizeDp on both axes, and
     * setAlpha stores the 0-255 value on the view as a 0-1 fraction.
     */
    public android.graphics.drawable.Drawable iconDrawable(String name,int color,int sizeDp){ Icon icon=new Icon(context,name,color); return new android.graphics.drawable.Drawable(){ @Override public void setAlpha(int alpha){icon.setAlpha(alpha/255f);} @Override public void setColorFilter(android.graphics.ColorFilter colorFilter){} @Override public int getOpacity(){ return android.graphics.PixelFormat.TRANSLUCENT; } @Override public int getIntrinsicWidth(){ return dp(sizeDp); } @Override public int getIntrinsicHeight(){ return dp(sizeDp); } @Override public void draw(android.graphics.Canvas canvas){ android.graphics.Rect r=getBounds(); canvas.save(); canvas.translate(r.left,r.top); icon.layout(0,0,r.width(),r.height()); icon.draw(canvas); canvas.restore(); } }; }
    /**
     * The full-width primary button with its text moved to the start and a 22 dp white arrow at
     * the end.
     */
    public TextView actionButton(String title,Runnable action){ TextView b=button(title,action); b.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); b.setCompoundDrawablesWithIntrinsicBounds(null,null,iconDrawable("arrowRight",Color.WHITE,22),null); return b; }
    /**
     * The icon takes the same colour as the text and sits 4 dp before it.
     */
    public TextView smallIconButton(String title,String name,int color,Runnable action){ TextView b=smallButton(title,action); b.setTextColor(color); b.setCompoundDrawablesWithIntrinsicBounds(iconDrawable(name,color,18),null,null,null); b.setCompoundDrawablePadding(dp(4)); return b; }
    /**
     * The icon gets 6 dp padding inside a faint rounded tile.
     */
    public android.view.View badge(String name){ Icon icon=new Icon(context,name,accent); icon.setPadding(dp(6),dp(6),dp(6),dp(6)); icon.setBackground(shape(Color.argb(18,26,59,51),10)); return icon; }

    public LinearLayout entry(String title, String subtitle, String symbol, Runnable action){ return entry(title,subtitle,symbol,action,true); }
    public LinearLayout plainEntry(String title,String detail,Runnable action){ return entry(title,"",detail,action,false); }
    /**
     * Highlighted rows get a 42 dp icon on a tinted 12 dp tile, a bold 16sp title, a 52 dp minimum
     * height and a trailing chevron. Plain rows get a bare 20 dp icon, a 17sp title and a 44 dp
     * minimum. The text column has weight 1, so it takes all width the icons leave. The row's
     * content description joins the title and any subtitle with a separator.
     */
    private LinearLayout entry(String title, String subtitle, String symbol, Runnable action, boolean highlighted){ LinearLayout row=row(); row.setMinimumHeight(dp(highlighted?52:44)); Icon icon=new Icon(context,symbol,highlighted?accent:primary); if(highlighted){icon.setPadding(dp(10),dp(10),dp(10),dp(10)); icon.setBackground(shape(Color.argb(18,26,59,51),12));} row.addView(icon,new LinearLayout.LayoutParams(dp(highlighted?42:20),dp(highlighted?42:20))); LinearLayout text=column(); text.setPadding(dp(12),0,dp(8),0); add(text,text(title,highlighted?16:17,highlighted),subtitle.isEmpty()?0:5); if(!subtitle.isEmpty())add(text,caption(subtitle),0); row.addView(text,new LinearLayout.LayoutParams(0,-2,1)); Icon arrow=new Icon(context,"chevron",secondary); if(highlighted)row.addView(arrow,new LinearLayout.LayoutParams(dp(18),dp(18))); row.setOnClickListener(v->action.run()); row.setFocusable(true); row.setContentDescription(title+(subtitle.isEmpty()?"":"，"+subtitle)); return row; }

    /**
     * Single-line field. Secret fields use the password variation and others the email-address
     * variation. Saved-state restore is off, and autofill excludes the field and its descendants.
     */
    public EditText input(String hint,boolean secret){ EditText e=new EditText(context); e.setTextSize(17); e.setTextColor(primary); e.setHint(hint); e.setSingleLine(true); e.setSaveEnabled(false); e.setPadding(dp(16),dp(14),dp(16),dp(14)); e.setBackground(shape(paper,14)); e.setInputType(InputType.TYPE_CLASS_TEXT|(secret?InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)); e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); e.setMinHeight(dp(54)); return e; }
    /**
     * Two equal-weight halves: the label on the left and the value right-aligned on the right.
     */
    public void pair(LinearLayout p,String label,String value){ LinearLayout r=row(); r.addView(text(label,14,false),new LinearLayout.LayoutParams(0,-2,1)); TextView v=text(value,14,false); v.setGravity(Gravity.END); r.addView(v,new LinearLayout.LayoutParams(0,-2,1)); add(p,r,12); }
    /**
     * The scale is 0 to 100. ProgressBar clamps out-of-range input, so 130 shows a full bar.
     */
    public void progress(LinearLayout p,int value){ ProgressBar b=new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal); b.setMax(100); b.setProgress(value); b.setProgressTintList(ColorStateList.valueOf(amber)); b.setProgressBackgroundTintList(ColorStateList.valueOf(line)); add(p,b,8); }
}
