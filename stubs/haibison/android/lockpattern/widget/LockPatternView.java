/* Stand-in for haibison's android-lockpattern LockPatternView (not served): a working 3x3 pattern view. */
package haibison.android.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public static class Cell {
        public final int row;
        public final int column;

        public Cell(int row, int column) {
            if (row < 0 || row >= SIZE || column < 0 || column >= SIZE)
                throw new IllegalArgumentException("row and column must be in 0.." + (SIZE - 1));
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Cell))
                return false;
            Cell other = (Cell) o;
            return row == other.row && column == other.column;
        }

        @Override
        public int hashCode() {
            return row * SIZE + column;
        }
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    static final int SIZE = 3;
    private static final float HIT_FACTOR = 0.35f;
    private static final int DEFAULT_SIZE_DP = 300;
    private static final int COLOR_DOT = Color.WHITE;
    private static final int COLOR_CORRECT = Color.rgb(0x4c, 0xaf, 0x50);
    private static final int COLOR_WRONG = Color.rgb(0xf4, 0x43, 0x36);

    private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
    private final boolean[][] mChosen = new boolean[SIZE][SIZE];
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private OnPatternListener mListener;
    private ViewPager mViewPager;
    private boolean mInputEnabled = true;
    private boolean mInStealthMode = false;
    private boolean mTactileFeedbackEnabled = false;
    private boolean mPatternInProgress = false;
    private float mLastX = -1, mLastY = -1;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    public List<Cell> getPattern() {
        return new ArrayList<Cell>(mPattern);
    }

    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        resetPattern();
        for (Cell cell : pattern) {
            if (!mChosen[cell.row][cell.column]) {
                mChosen[cell.row][cell.column] = true;
                mPattern.add(cell);
            }
        }
        setDisplayMode(displayMode);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        resetPattern();
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedbackEnabled = enabled;
    }

    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public void disableInput() {
        mInputEnabled = false;
    }

    public void enableInput() {
        mInputEnabled = true;
    }

    private void resetPattern() {
        mPattern.clear();
        for (int r = 0; r < SIZE; r++)
            for (int c = 0; c < SIZE; c++)
                mChosen[r][c] = false;
        mPatternInProgress = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = givenSize(widthMeasureSpec);
        int height = givenSize(heightMeasureSpec);
        int side;
        if (width < 0 && height < 0)
            side = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        else if (width < 0)
            side = height;
        else if (height < 0)
            side = width;
        else
            side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    /** The size given by the spec, or -1 when unspecified. */
    private static int givenSize(int measureSpec) {
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED)
            return -1;
        return MeasureSpec.getSize(measureSpec);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
    }

    /** The cell whose inner square contains (x, y), or null. */
    private Cell hitCell(float x, float y) {
        float cw = cellWidth();
        float ch = cellHeight();
        if (cw <= 0 || ch <= 0)
            return null;
        for (int r = 0; r < SIZE; r++) {
            if (Math.abs(y - centerY(r)) > ch * HIT_FACTOR)
                continue;
            for (int c = 0; c < SIZE; c++) {
                if (Math.abs(x - centerX(c)) <= cw * HIT_FACTOR)
                    return new Cell(r, c);
            }
        }
        return null;
    }

    /** Adds the cell under (x, y) if it is not chosen yet. */
    private void detectAndAddHit(float x, float y) {
        Cell cell = hitCell(x, y);
        if (cell == null || mChosen[cell.row][cell.column])
            return;
        boolean first = mPattern.isEmpty();
        mChosen[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mTactileFeedbackEnabled)
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        if (mListener != null) {
            if (first)
                mListener.onPatternStart();
            mListener.onPatternCellAdded(getPattern());
        }
    }

    /** Walks from the last touch point to (x, y) so that cells crossed by a fast move are hit too. */
    private void trackTo(float x, float y) {
        if (mLastX >= 0 && mLastY >= 0) {
            float step = Math.min(cellWidth(), cellHeight()) / 4f;
            float dist = (float) Math.hypot(x - mLastX, y - mLastY);
            int steps = step > 0 ? (int) (dist / step) : 0;
            for (int i = 1; i <= steps; i++) {
                float t = i / (float) (steps + 1);
                detectAndAddHit(mLastX + (x - mLastX) * t, mLastY + (y - mLastY) * t);
            }
        }
        detectAndAddHit(x, y);
        mLastX = x;
        mLastY = y;
    }

    private void disallowIntercept(boolean disallow) {
        if (mViewPager != null) {
            mViewPager.requestDisallowInterceptTouchEvent(disallow);
        } else {
            ViewParent parent = getParent();
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled())
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                mDisplayMode = DisplayMode.Correct;
                mPatternInProgress = true;
                mLastX = -1;
                mLastY = -1;
                disallowIntercept(true);
                trackTo(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mPatternInProgress)
                    return true;
                disallowIntercept(true);
                for (int i = 0; i < event.getHistorySize(); i++)
                    trackTo(event.getHistoricalX(i), event.getHistoricalY(i));
                trackTo(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!mPatternInProgress)
                    return true;
                trackTo(event.getX(), event.getY());
                mPatternInProgress = false;
                disallowIntercept(false);
                invalidate();
                if (!mPattern.isEmpty() && mListener != null)
                    mListener.onPatternDetected(getPattern());
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetPattern();
                mDisplayMode = DisplayMode.Correct;
                disallowIntercept(false);
                invalidate();
                if (mListener != null)
                    mListener.onPatternCleared();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cw = cellWidth();
        float ch = cellHeight();
        float unit = Math.min(cw, ch);
        if (unit <= 0)
            return;
        int pathColor = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        if (!mInStealthMode && !mPattern.isEmpty()) {
            mPath.reset();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                if (i == 0)
                    mPath.moveTo(centerX(cell.column), centerY(cell.row));
                else
                    mPath.lineTo(centerX(cell.column), centerY(cell.row));
            }
            if (mPatternInProgress && mLastX >= 0 && mLastY >= 0)
                mPath.lineTo(mLastX, mLastY);
            mPathPaint.setColor(pathColor);
            mPathPaint.setAlpha(160);
            mPathPaint.setStrokeWidth(unit * 0.08f);
            canvas.drawPath(mPath, mPathPaint);
        }

        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                float x = centerX(c);
                float y = centerY(r);
                if (mChosen[r][c] && !mInStealthMode) {
                    mDotPaint.setColor(pathColor);
                    canvas.drawCircle(x, y, unit * 0.16f, mDotPaint);
                }
                mDotPaint.setColor(COLOR_DOT);
                canvas.drawCircle(x, y, unit * 0.07f, mDotPaint);
            }
        }
    }
}
