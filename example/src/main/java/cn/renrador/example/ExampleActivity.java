/*
 * Builds one WhiteBoardView in onCreate, points its save directory at a notes folder inside the
 * app's files directory, turns on touch writing, refreshes it and shows it as the whole content;
 * onDestroy disposes it. The activity is also the board's CanvasManageInterface: it answers every
 * pen question with a fixed value and logs each event and message. The first TRAILS_COMPLETE event
 * sets mPageLoaded, which isPageLoaded exposes so a caller can wait until the page's trails are
 * in.
 */
package cn.renrador.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;

import cn.renrador.core.widget.PenDrawView.PenModel;
import cn.renrador.core.widget.WhiteBoardView;

/**
 * The host app's Activity: it hosts one board and answers the board's questions about the pen.
 */
public class ExampleActivity extends Activity implements WhiteBoardView.CanvasManageInterface {
    private WhiteBoardView mBoard;
    /**
     * Set only by onEvent on TRAILS_COMPLETE and never cleared; Start polls it through
     * isPageLoaded.
     */
    private boolean mPageLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBoard = new WhiteBoardView(this);
        mBoard.setDataSaveDir(getFilesDir() + "/notes/");
        mBoard.setIsTouchWrite(true);
        mBoard.refresh();
        setContentView(mBoard);
    }

    @Override
    protected void onDestroy() {
        // The board is disposed before the activity runs its own teardown.
        mBoard.dispose();
        super.onDestroy();
    }

    public WhiteBoardView getBoard() {
        return mBoard;
    }

    public boolean isPageLoaded() {
        return mPageLoaded;
    }

    @Override
    public PenModel getPenModel() {
        return PenModel.Pen;
    }

    @Override
    public float getPenWeight() {
        return 2;
    }

    @Override
    public int getPenColor() {
        return Color.BLUE;
    }

    @Override
    public float getIsRubber() {
        return 0;
    }

    @Override
    public boolean getIsPressure() {
        return true;
    }

    @Override
    public boolean getIsHorizontal() {
        return false;
    }

    @Override
    public long getCurrUserId() {
        return 1;
    }

    @Override
    public String getNoteKey() {
        return "";
    }

    @Override
    public void onEvent(WhiteBoardView.BoardEvent event) {
        System.out.println("board event: " + event);
        if (event == WhiteBoardView.BoardEvent.TRAILS_COMPLETE) {
            mPageLoaded = true;
        }
    }

    @Override
    public boolean onMessage(String msg) {
        System.out.println("board message: " + msg);
        return false;
    }
}
