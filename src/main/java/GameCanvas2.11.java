import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 {

    private static final int HUD_HEIGHT;
    private static final int[] statsIds;
    private static final int[] stateIds;
    private static final int[] PALETTE;
    private int spriteHeight;
    private long lastFrameTime;
    private int panelWidthFixed;
    private int lives;
    protected Command backCommand;
    private int balance;
    private int rangeLevel;
    private int fireLevel;
    private int bounceStep;
    private long[] amounts;
    private long[] brickDurations;
    private long[] brickThresholds;
    private boolean[] brickDone;
    private static boolean tableReady;
    private long[][] gameBoard;

    /*
     * Restores the counters from the "STATS" record, clears negative values and
     * marks which entries have reached their threshold.
     */
    private void loadStats() {
        try {
            readLongRecord(amounts, "STATS");
            for (int i = 0; i < amounts.length; i++) {
                // Stored negative counters are treated as zero so a bad record cannot push a
                // counter below its start.
                if (amounts[i] < 0L) {
                    amounts[i] = 0L;
                }
            }
        } catch (Exception e) {
            // Any read failure, including a missing store or a record shorter than the array,
            // resets every counter to zero.
            for (int i = 0; i < amounts.length; i++) {
                amounts[i] = 0L;
            }
        }

        for (int i = 0; i < amounts.length; i++) {
            // A counter equal to its threshold already counts as done.
            brickDone[i] = amounts[i] >= brickThresholds[i];
        }
        tableReady = true;
    }

    /*
     * Rows 0 to 6 hold one value each, row 7 one value per duration entry;
     * row 0 defaults to -1.
     */
    private void loadGameState() {
        gameBoard = new long[8][];
        gameBoard[0] = new long[1];
        gameBoard[1] = new long[1];
        gameBoard[2] = new long[1];
        gameBoard[3] = new long[1];
        gameBoard[4] = new long[1];
        gameBoard[5] = new long[1];
        gameBoard[6] = new long[1];
        // Row 7 is sized from brickDurations, so that array must already exist before the state is
        // loaded.
        gameBoard[7] = new long[brickDurations.length];

        for (int i = 0; i < gameBoard.length; i++) {
            for (int j = 0; j < gameBoard[i].length; j++) {
                gameBoard[i][j] = 0L;
            }
        }

        // A -1 in row 0 marks that no saved game exists; it is set again after a failed read
        // because a partial read may have overwritten it.
        gameBoard[0][0] = -1L;
        try {
            // readLongGrid may fill some rows and then throw, which is why the catch clears the
            // whole board rather than trusting what was read.
            readLongGrid(gameBoard, "INGAME");
        } catch (Exception e) {
            for (int i = 0; i < gameBoard.length; i++) {
                for (int j = 0; j < gameBoard[i].length; j++) {
                    gameBoard[i][j] = 0L;
                }
            }
            gameBoard[0][0] = -1L;
        }
    }

    private void saveGameState() {
        // Row order must match loadGameState: row 0 is the frame time, row 1 lives, row 2 balance,
        // rows 3 to 6 panel width, bounce step, range and fire level, row 7 the durations.
        gameBoard[0][0] = lastFrameTime;
        gameBoard[2][0] = balance;
        gameBoard[1][0] = lives;
        gameBoard[3][0] = panelWidthFixed;
        gameBoard[4][0] = bounceStep;
        gameBoard[5][0] = rangeLevel;
        gameBoard[6][0] = fireLevel;
        for (int i = 0; i < brickDurations.length; i++) {
            gameBoard[7][i] = brickDurations[i];
        }
        saveLongGrid(gameBoard, "INGAME");
    }

    private static void readLongRecord(long[] list, String tag) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(tag, true);
        byte[] record;
        try {
            // The store is opened with create set to true, so a new empty store makes getRecord(1)
            // throw and the caller falls back to defaults.
            record = recordStore.getRecord(1);
        } catch (Exception e) {
            recordStore.closeRecordStore();
            throw e;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bais);
        int length = list.length;
        // Exactly list.length longs are read; a shorter record ends in an EOFException that
        // reaches the caller with the store still open.
        for (int i = 0; i < length; i++) {
            list[i] = dis.readLong();
        }
        try {
            dis.close();
            recordStore.closeRecordStore();
        } catch (Exception e2) {
        }
        Runtime.getRuntime().gc();
    }

    /*
     * Writes the first n values (all of them when n is negative) into record 1;
     * the store is deleted when writing fails.
     */
    private static void writeLongRecord(long[] list, String tag, int n) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (n < 0) {
                n = list.length;
            }
            for (int i = 0; i < n; i++) {
                dos.writeLong(list[i]);
            }
            dos.flush();
            byte[] serialisedList = baos.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(tag, true);
            try {
                // Only record 1 is ever used: it is added on the first save and overwritten
                // afterwards.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(serialisedList, 0, serialisedList.length);
                } else {
                    recordStore.setRecord(1, serialisedList, 0, serialisedList.length);
                }
            } catch (Exception e) {
                recordStore.closeRecordStore();
                throw e;
            }
            try {
                dos.close();
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            try {
                // Deleting the store after a failed write makes the next read fail and fall back
                // to defaults instead of reading stale data.
                RecordStore.deleteRecordStore(tag);
            } catch (Exception e2) {
            }
        }
        Runtime.getRuntime().gc();
    }

    private static void drawRoundedPanel(Graphics g, int x, int y, int w, int h, int fill, int border, int glow, int glowRadius, int shadowDepth) {
        int halfHeight = h / 2;
        int drawX = x - w / 2;
        int drawY = y - halfHeight;
        if (shadowDepth > 0) {
            // The shadow is shifted right by half its depth, but at least one pixel, and down by
            // the full depth.
            int offset = Math.max(1, shadowDepth / 2);
            g.setColor(border);
            g.fillRoundRect(drawX + offset, drawY + shadowDepth, w, h, 6, 6);
        }
        g.setColor(glow);
        // The glow is drawn three pixels larger on every side before the fill, so only a rim of it
        // shows.
        g.fillRoundRect(drawX - 3, drawY - 3, w + 6, h + 6, 6, 6);
        g.setColor(fill);
        g.fillRoundRect(drawX, drawY, w, h, 6, 6);
    }

}
