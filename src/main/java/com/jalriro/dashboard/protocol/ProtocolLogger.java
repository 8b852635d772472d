/*
 * Appends timestamped lines to a daily file under external storage and, unless the connection mode
 * is Rc, also publishes them to MQTT topics named after the configured user. initialize must come
 * first: it creates the calendar, creates the MQTT client when a user and password are set, and
 * opens the file through startLogging. After that, writeProtocolLine publishes every raw line but
 * writes it to the file only after an interval. writeLine switches files when the day changes, and
 * writeFormattedLine does the actual writing. The stream and the last write time are shared with
 * subclasses, which can replace the stream, directory, extension and line format.
 */
package com.jalriro.dashboard.protocol;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.app.AppProperties;
import com.jalriro.dashboard.helpers.Const;
import com.jalriro.dashboard.helpers.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ProtocolLogger {

    /** Tag for logging. */
    private static final String TAG = ProtocolLogger.class.getSimpleName();

    private static final String FILE_EXTENSION = ".log";

    /** Объект, отвечающий за запись строк лога. */
    protected OutputStream mOutputStream;

    /** Время последней записи строки в лог. */
    protected long mLastWriteTimeUtc;

    /** Каталог, в котором создаём файлы. */
    private File mLogDirectory;

    /** День месяца, в который был создан файл для записи. */
    private int mDayOfMonthOfLogFile;

    /** Календарь, используемый для сравнения времени. */
    private Calendar mCalendar;

    /**
     * Stays null unless initialize found a non-empty user and password and a mode other than Rc;
     * publishLine and close both check for null.
     */
    private MqttAndroidClient client;

    /** Последняя попытка подключения к MQTT-серверу: пока она не завершена, новая не начинается. */
    private IMqttToken mConnectToken;

    /**
     * Отключается от MQTT-сервера и закрывает файл для записи строк лога.
     */
    public void close(Context context) {
        // Writes "Logging stopped" while the file is still open, and only then closes it.
        stopLogging();
        if(client != null && App.getProperties().getConnectionMode() != AppProperties.ConnectionMode.Rc) {
                try {
                    client.disconnect();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Выполняет закрытие файла, и
     * освобождения связанных ресурсов.
     */
    private void closeFile() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                LogHelper.e(TAG, e);
            }
            // Setting the stream to null makes writeLine skip every write, so nothing is logged or
            // published until startLogging opens a file again.
            mOutputStream = null;
        }
    }

    /**
     * Возвращает время, преобразованное в соответствии с 
     * часовым поясом.
     * @param timeUtc long
     * @return локальное время.
     */
    protected long convertToLocalTime(long timeUtc) {
        Calendar defaultTime = Calendar.getInstance();
        TimeZone defaultTimeZone = TimeZone.getDefault();
        // Adds the default zone's offset in milliseconds, for example 10800000 for UTC+3. The
        // offset is taken for the current local date at millisecond 0 of the day, not for the date
        // of timeUtc.
        return timeUtc + defaultTimeZone.getOffset(
                defaultTime.get(Calendar.ERA),
                defaultTime.get(Calendar.YEAR),
                defaultTime.get(Calendar.MONTH),
                defaultTime.get(Calendar.DAY_OF_MONTH),
                defaultTime.get(Calendar.DAY_OF_WEEK), 0);
    }

    /**
     * Создаёт файл лога, если наступил новый день. 
     */
    private void createFileForNewDayIfNeed() {
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
        // Only the day of the month is compared. If opening the file fails or logging is disabled,
        // the stored day does not change, so the next write tries again.
        if (dayOfMonth != mDayOfMonthOfLogFile) {
            createOrOpenFile();
        }
    }

    /**
     * Создаёт файл и каталог для записи строк лога.
     */
    private void createOrOpenFile() {
        // With logging disabled nothing happens, and any open stream stays as it is.
        if (App.getSettings().isLoggingEnabled()) {
            File extStoreDirectory = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
            mLogDirectory = new File(extStoreDirectory, getDirectory());
            if (!mLogDirectory.exists())
                mLogDirectory.mkdirs();

            // Releases the previous day's stream before the new file is opened.
            closeFile();
            Date date = new Date();
            // The name is the local date as yyyyMMdd plus the extension from getFileExtension, so
            // a restart on the same day reuses the file.
            String fileName = new SimpleDateFormat("yyyyMMdd",
                    Locale.getDefault()).format(date)
                    + getFileExtension();
            final File logFile = new File(mLogDirectory.getAbsolutePath(),
                    fileName);

            try {
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                // Append mode keeps the earlier lines of the day.
                mOutputStream = createStream(logFile);
                mCalendar.setTime(date);
                // The day is taken from the same Date that named the file, so the name and the day
                // switch agree.
                mDayOfMonthOfLogFile = mCalendar.get(Calendar.DAY_OF_MONTH);
            } catch (IOException e) {
                // The stream is still null here because closeFile ran first, so later writes are
                // skipped.
                LogHelper.e(TAG, e);
            }
        }
    }

    /**
     * Hook for subclasses; the base version appends to the plain file.
     */
    protected OutputStream createStream(final File logFile)
            throws FileNotFoundException {
        return new FileOutputStream(logFile, true);
    }

    protected String getDirectory() {
        return Const.ProtocolLogger.LOG_DIRECTORY;
    }

    protected String getFileExtension() {
        return FILE_EXTENSION;
    }

    private void tryMqttConnect(String user, String pw) {
        // A connect that is still in progress blocks new attempts, so repeated calls from
        // publishLine start no parallel connects.
        if (mConnectToken != null && !mConnectToken.isComplete()) {
            return;
        }
        try {
            MqttConnectOptions opt = new MqttConnectOptions();
            opt.setCleanSession(true);
            opt.setUserName(user);
            opt.setPassword(pw.toCharArray());
            Log.d(TAG, "tryConnect User: " + user);
            // Connecting is asynchronous. The callback only logs the result, and isConnected in
            // publishLine shows when the connection is ready.
            IMqttToken token = client.connect(opt);
            mConnectToken = token;
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "onSuccess");
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken,
                                      Throwable exception) {
                    Log.d(TAG, "onFailure: "+ exception.getMessage());
                    exception.printStackTrace();
                }
            });

        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    private void publishLine(String topic, String line) {
        // A line sent while the client is not connected is dropped, not queued. The call only
        // starts a new connect attempt.
        if (client != null && client.isConnected()) {
            // If encoding fails, an empty payload is published.
            byte[] encodedPayload = new byte[0];
            try {
                encodedPayload = line.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "ERROR encoding");
            }

            try {
                MqttMessage message = new MqttMessage(encodedPayload);
                client.publish(topic, message);
            } catch (MqttException e) {
                Log.d(TAG, "ERROR publish");
            }
        } else {
            // Без клиента (учётные данные введены после initialize) подключение ждёт перезапуска.
            if (client != null && !"".equals(App.getSettings().getMqttUser()) && !"".equals(App.getSettings().getMqttPw())) {
                tryMqttConnect(App.getSettings().getMqttUser(), App.getSettings().getMqttPw() );
            }
        }

    }

    /**
     * Выполняет инициализацию объекта.<br>
     * Должен быть вызван в начале использования объекта.
     */
    public void initialize(Context context) {
        // A zero timestamp lets the first protocol line pass the interval check at once.
        mLastWriteTimeUtc = 0;
        mCalendar = Calendar.getInstance();
        // Both the user and the password must differ from the empty string before a client is
        // created.
        if (!"".equals(App.getSettings().getMqttUser()) && !"".equals(App.getSettings().getMqttPw())) {
            if(App.getProperties().getConnectionMode() != AppProperties.ConnectionMode.Rc) {
                String clientId = "VisuPad."+ App.getSettings().getMqttUser();
                client = new MqttAndroidClient(context, App.getSettings().getMqttEndpoint(), clientId);
                tryMqttConnect(App.getSettings().getMqttUser(),App.getSettings().getMqttPw());
            }
        }
        // Runs after the client is created, so the start lines can already try to publish.
        startLogging();
    }

    private synchronized void startLogging() {
        // Opens a file only if none is open, so calling initialize again does not reopen the file;
        // a blank line separates this session from earlier ones.
        if (mOutputStream == null) {
            createOrOpenFile();
            writeLine("");
            writeLine("Logging started");
        }
    }

    private synchronized void stopLogging() {
        writeLine("Logging stopped");
        closeFile();
    }

    protected void writeFormattedLine(String line) {
        // Checked again here because subclasses may call this method without going through
        // writeLine.
        if (App.getSettings().isLoggingEnabled()) {
            // Uses the timestamp that writeLine stored just before this call.
            String currTime = String.valueOf(convertToLocalTime(mLastWriteTimeUtc));
            try {
                mOutputStream.write(currTime.getBytes());
                mOutputStream.write(Const.ProtocolLogger.SEPARATOR_OF_VALUES);
                mOutputStream.write(line.getBytes());
                mOutputStream.write(Const.ProtocolLogger.END_OF_LINE);
                mOutputStream.flush();
            } catch (IOException e) {
                LogHelper.e(TAG, e);
                // After a write error the stream is null, so no more lines are written or
                // published until startLogging runs again.
                closeFile();
            }

            if(App.getProperties().getConnectionMode() != AppProperties.ConnectionMode.Rc) {
                String logTopic = App.getSettings().getMqttUser() + "/LogLine/";
                // The MQTT log message is the local time, a colon and the line, ended by CRLF, and
                // goes to the user name followed by /LogLine/.
                String message = currTime + ":" + line + "\r\n";
                publishLine(logTopic, message);
            }
        }
    }

    /**
     * Записывает информацию в лог-файл.
     * @param text String
     */
    public final synchronized void writeLine(String text) {
        // Nothing happens without an open file. The second check is needed because the day switch
        // may have closed the stream and failed to reopen it.
        if (mOutputStream != null) {
            if (App.getSettings().isLoggingEnabled()) {
                createFileForNewDayIfNeed();
                // Every written line, including the start and stop lines, restarts the interval
                // that writeProtocolLine checks.
                mLastWriteTimeUtc = System.currentTimeMillis();
                if (mOutputStream != null) {
                    writeFormattedLine(text);
                }
            }
        }
    }

    /**
     * Записывает в файл лога последнюю полученную от устройства
     * строку. Строка записывается в лог только если после
     * последней записи прошла хотя бы 1 секунда.
     * @param line String
     */
    public final synchronized void writeProtocolLine(String line) {
        if(App.getProperties().getConnectionMode() != AppProperties.ConnectionMode.Rc) {
            String rawTopic = App.getSettings().getMqttUser() + "/RawData/";
            String message = line + "\r\n";
            // Each raw line is published before the interval check, so the MQTT stream gets every
            // line while the file gets a thinned sample.
            publishLine(rawTopic, message);
        }
        if (App.getSettings().isLoggingEnabled()) {
            long currentTime = System.currentTimeMillis();
            // A line is written only if at least Const.ProtocolLogger.INTERVAL milliseconds have
            // passed since the last write. Lines in between are skipped, not buffered.
            if ((currentTime - mLastWriteTimeUtc) >= Const.ProtocolLogger.INTERVAL) {
                writeLine(line);
            }
        }
    }
}
