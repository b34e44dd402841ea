/*
 * Buffers timestamped sensor values and sends them as broadcasts, stores them in a per-sensor
 * SQLite file, or both. Calls must follow configure, then start, then recordValue, ending with
 * stop or close; recordValue does nothing unless the recorder is both configured and open.
 * Broadcast values gather in two semicolon-joined buffers until a flush, while stored values
 * gather into a batch row whose layout depends on the sensor type "S", "P" or "T". stop and close
 * write any pending batch first, and only close clears the configuration so configure takes effect
 * again.
 */
package io.mellevex.iotool.library.base;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class SensorDataRecorder {

    private Context context;  // context of the service that is sending broadcasts (needed for sendBroadcast)
    /**
     * Used as the database file name and as the suffix of the broadcast action.
     */
    private String sensorName;
    private String sensorType;
    private File directory;
    /**
     * When true each value is broadcast on its own instead of waiting until a value 200 after the
     * first buffered one.
     */
    private boolean flushImmediately;

    // Variables/methods for sending broadcast
    private boolean hasValues;
    private long baseTime;
    private StringBuilder valueBuffer;
    private StringBuilder timeBuffer;

    // Variables/methods for recording to DB
    private int interval;
    /**
     * Timestamp of the batch's first value; stored as the row timestamp and used to close the
     * batch once a value 1000 later arrives.
     */
    private long batchTimestamp;
    private boolean hasBatch;
    /**
     * Semicolon-joined timestamps, kept only for "T" and "P" sensors.
     */
    private StringBuilder timestampBuffer;
    private StringBuilder batchValues;
    private int batchCount;
    private SQLiteDatabase database;
    /**
     * Cleared as soon as one gap in a "P" batch differs from interval, and reset to true after
     * each write.
     */
    private boolean regularTiming;
    private long lastSampleTime;

    private boolean sendBroadcasts;
    private boolean batchMode;
    /**
     * configured means configure has run since the last close; open means start has run since
     * then, and both must hold for recordValue to act.
     */
    private boolean open;
    private boolean configured;

    public SensorDataRecorder(){

        sensorName = "";
        directory = null;
        context = null;
        flushImmediately = false;

        hasValues = false;
        valueBuffer = new StringBuilder();
        timeBuffer = new StringBuilder();

        hasBatch = false;
        timestampBuffer = new StringBuilder();
        batchValues = new StringBuilder();
        batchCount = 0;
        database = null;

        interval = 0;
        regularTiming = true;
        lastSampleTime = 0;

        sendBroadcasts = false;
        batchMode = false;
        open = false;
        configured = false;
    }

    /**
     * Ignored while configured; only close() allows reconfiguring. doSendBroadcast sets
     * sendBroadcasts and doStoreValues sets batchMode (database).
     */
    public void configure(String name, File outDir, boolean doStoreValues, String type, int intervalMs, boolean doSendBroadcast, boolean doFlushImmediately, Context ctx){
        if (!configured) {
            sensorName = name;
            context = ctx;
            flushImmediately = doFlushImmediately;

            hasValues = false;
            valueBuffer = new StringBuilder();
            timeBuffer = new StringBuilder();

            hasBatch = false;
            timestampBuffer = new StringBuilder();
            batchValues = new StringBuilder();
            batchCount = 0;

            sendBroadcasts = doSendBroadcast;
            batchMode = doStoreValues;
            directory = outDir;
            sensorType = type;
            interval = intervalMs;

            // createDatabase makes the file, table and index, then closes its own handle; start
            // opens the file again for writing.
            if (batchMode && (database == null || !database.isDbLockedByCurrentThread())) {
                createDatabase(sensorName, directory.toString());
            }
            configured = true;
        }
    }

    public void start(){
        if (configured && !open){
            open = true;
            // Same path as createDatabase builds; OPEN_READWRITE does not create a file, so this
            // relies on configure having made it.
            if (batchMode) database = SQLiteDatabase.openDatabase(directory.toString()+"/"+sensorName+".sqlite", null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    public void stop(){
        if (configured) {
            // A partly filled batch is written before the handle closes; configured stays true so
            // start can reopen the same file.
            open = false;
            if (database != null) {
                flushPendingBatch();
                try{
                    database.close();
                    database = null;
                } catch (Exception e){
                    // do nothing
                }
            }
        }
    }

    /**
     * Like stop, but also clears configured so the next configure call is applied.
     */
    public void close(){
        if (database != null) {
            flushPendingBatch();
            try{
                database.close();
                database = null;
            } catch (Exception e){
                // do nothing
            }
        }
        open = false;
        configured = false;
    }


    // prepare broadcast containing values
    private void broadcastValues (){
        if (hasValues){
            // Each addValue appends one entry to both buffers, so the arrays have equal length;
            // values "1.5;2.0" with times "100;150" give two pairs.
            String[] sValues = valueBuffer.toString().split(";");
            String[] sTimeStamps = timeBuffer.toString().split(";");
            int nValues = sValues.length;
            double[] values = new double[nValues];
            long[] timeStamps = new long[nValues];
            for (int i=0; i<nValues; i++) {
                values[i] = Double.parseDouble(sValues[i]);
                timeStamps[i] = Long.parseLong(sTimeStamps[i]);
            }
            // The action is a fixed prefix plus sensorName, giving each sensor its own action.
            Intent intent = new Intent("io.mellevex.iotool.Data"+sensorName);
            intent.putExtra("io.mellevex.iotool.ValueExtra", values);
            intent.putExtra("io.mellevex.iotool.TimeStampExtra", timeStamps);

            context.sendBroadcast(intent);

            // clear buffer
            valueBuffer.setLength(0);
            timeBuffer.setLength(0);
            hasValues = false;
        }
    }


    // add a value to broadcast
    protected void addValue (long timeStamp, double value){

        // if this is the first value, set up base time and string buffers
        if (!hasValues){
            // Example: a first value at 1000 sets baseTime; values at 1050 and 1150 are buffered,
            // and a value at 1200 sends all four and empties the buffers.
            baseTime = timeStamp;
            valueBuffer.append(value);
            timeBuffer.append(timeStamp);
            hasValues = true;
        } else {
            valueBuffer.append(";" + value);
            timeBuffer.append(";" + timeStamp);
        }

        // broadcast a batch every 200ms
        if (flushImmediately || timeStamp >= baseTime+200) broadcastValues();
    }


    public void recordValue (long timeStamp, double value){
        if (open && configured) {
            if (sendBroadcasts) addValue(timeStamp, value);
            if (batchMode) {
                // For type "S" every value becomes its own row: with no batch open it is added and
                // written at once, which closes the batch again.
                if (!hasBatch) {
                    addToBatch(timeStamp, value);
                    if (sensorType.compareTo("S") == 0) writeBatch();
                }else{
                    // For other types a value 1000 or more after the batch start closes the batch
                    // first; a batch opened at 5000 is written when a value at 6000 arrives, and
                    // that value opens the next batch.
                    if (timeStamp >= batchTimestamp + 1000) writeBatch();
                    addToBatch(timeStamp, value);
                }
            }
        }
    }

    // add a value to the batch
    private void addToBatch (long timeStamp, double value) {

        // if this is the first value, set up base time and string buffers
        if (!hasBatch) {
            batchTimestamp = timeStamp;
            batchValues.append(value);
            batchCount = 1;
            if (sensorType.compareTo("T") == 0) timestampBuffer.append(timeStamp);
            if (sensorType.compareTo("P") == 0) {
                timestampBuffer.append(timeStamp);
                lastSampleTime = timeStamp;
            }
            hasBatch = true;

        } else {
            batchValues.append(";" + value);
            batchCount += 1;
            if (sensorType.compareTo("T") == 0) timestampBuffer.append(";" + timeStamp);
            if (sensorType.compareTo("P") == 0) {
                timestampBuffer.append(";" + timeStamp);
                // Example with interval 10: timestamps 100, 110, 120 keep regular timing, while
                // 100, 110, 125 clear it because 125 minus 110 is 15.
                if (timeStamp - lastSampleTime != interval) regularTiming = false;
                lastSampleTime = timeStamp;
            }
        }
    }


    // write batch to database
    private void writeBatch (){
        if (sensorType.compareTo("S") == 0) {
            // Row columns are id, type, batch start, value count, semicolon-joined values and
            // times; "S" rows store NULL times.
            database.execSQL("INSERT INTO data VALUES (NULL, '" + sensorType + "', " + batchTimestamp + ", " + batchCount + ", '" + batchValues.toString() + "', NULL);");
        } else if (sensorType.compareTo("P") == 0){
            // A regular "P" batch stores only interval as its times; otherwise it is stored as
            // type "T" with the full list, such as '100;110;125'.
            if (regularTiming) {
                database.execSQL("INSERT INTO data VALUES (NULL, '" + sensorType + "', " + batchTimestamp + ", " + batchCount + ", '" + batchValues.toString() + "', '" + interval + "');");
            } else {
                database.execSQL("INSERT INTO data VALUES (NULL, 'T', " + batchTimestamp + ", " + batchCount + ", '" + batchValues.toString() + "', '" + timestampBuffer.toString() + "');");
            }
        } else if (sensorType.compareTo("T") == 0){
            database.execSQL("INSERT INTO data VALUES (NULL, '" + sensorType + "', " + batchTimestamp + ", " + batchCount + ", '" + batchValues.toString() + "', '" + timestampBuffer.toString() + "');");
        }

        // clear buffer
        batchValues.setLength(0);
        // All batch state resets, so the next value opens a new batch with regular timing assumed
        // again.
        batchCount = 0;
        timestampBuffer.setLength(0);
        hasBatch = false;
        regularTiming = true;
        lastSampleTime = 0;
    }


    private void flushPendingBatch () {
        if (hasBatch) writeBatch();
    }




    // create database file if necessary
    protected static void createDatabase (String sensorName, String directory) {
        // openOrCreateDatabase makes the file when absent, and the IF NOT EXISTS clauses let this
        // run again on an existing file.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase (new File(directory+"/"+ sensorName +".sqlite"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS data (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, timestamp INTEGER, count INTEGER, vals TEXT, times TEXT);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idxtime ON data(timestamp ASC);");
        db.close();
    }

}
