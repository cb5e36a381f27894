/*
 * Formats log messages into arrow-bordered blocks stamped with local time and writes each line to
 * logcat at the chosen level. It keeps a copy of every block except the startup logo in a growing
 * text buffer and in a queue sized by MAX_QUEUE_SIZE. The instance from getInstance() holds this
 * state. Until initLogdogService sets the enable flag nothing reaches logcat, although blocks are
 * still stored. Initialization also reads manifest metadata to decide whether to start a scheduler
 * over a "logdog" path in the app's files directory. Both log overloads end in printWithBorder;
 * the JSON one pretty-prints with four-space indentation first.
 */
package com.rentatro.kms.logdog;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;

/**
 *  Rentatro LogService
 *
 * */
public class LogdogService implements LogdogInterface {

    /**
     * Shared instance, created on the first getInstance() call and returned by every later call.
     */
    private static LogdogService _LogdogService = null;
    private LogdogScheduler _logdogScheduler;
    /**
     * Controls only logcat output in logger(); printWithBorder stores blocks whether or not this
     * is true.
     */
    private boolean _enable = false;
    /**
     * Set by logo(): the logo block is only sent to logcat and is never stored; every other call
     * is stored.
     */
    private boolean _isLogo = false;
    /**
     * Read from the ENABLE_CRASH_LOG manifest metadata in initLogdogService; it stays false if the
     * metadata is absent or the lookup throws.
     */
    private boolean _enableCrashLog = false;
    /**
     * Collects every stored block, timestamp header included, until clearLogInfo() empties it; it
     * has no size limit.
     */
    private StringBuilder _logInfo = new StringBuilder();
    private LogdogQueue _logdogQueue = new LogdogQueue(MAX_QUEUE_SIZE); // log 队列设置为 MAX_QUEUE_SIZE 条

    /**
     * Name of the entry under the app's files directory that initLogdogService deletes and then
     * hands to the scheduler.
     */
    private final String _fileName = "logdog";

    private final String _tag = "Rentatro_LOG";

    private static final int MAX_QUEUE_SIZE = 1000;


    /**
     * Indent width passed to JSONObject.toString(int) when logging JSON.
     */
    private static final int INDENT_SPACES = 4;

    // 添加的 logo
    private final String _logo = "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@#-:+@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@%+%+   =%@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@%#%@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@%+@@%.    =@@@@@@@@@@@@@@@@@@@@@@@@@@#+-. .=@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@%@@@@@@@@@@@@%+@@%%:     .%@@@@@@@@@@@@@@@@@@@@@#=.    =@@*@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@%@@@@@@@@@@+@@@%%-       #@*=::+*++*%%%@@@@@+:     :#@@@##@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@#=:.*@@@@@@@@*%@@@%%=                     ::==.     .+%@%@@@*@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@#:  .@@@@@@@#*@@@%%@=                              -%%%%@@@@*%@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@%@@%: =@@@@@@*@@@@@%+:                             =%%%%%@@@@*%@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@%. =%@#:#@@@@%*@@@#-.                               -%%%%%@@@@*%@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@#:.  :*%%@@@@%%@*:                                   .*@%%@@@@#@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@%#**%@@@@#*-             .:             :.         -%@@@@@*@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@#.:::-+*%@@@@+              .@@%%+.       =#@@*         .%@@@@*@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@%::=*#%@@@@@=+-.             =%@@@%=    -%@@@%.          :@@@@*@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@= =@=    .:=+----   *@@@@   *@@@@+             +@@@*@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@%.  =@#+*%@@%=*=:=+-: -#@@= =@@%= .**++*##+--:=*##+*#@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@:   -%@@@@@@%...   *@@*..:. -=+=-*#=.    .%@@@@%%-  *@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@*    =@@@@@@@@*. .-=%##@*.:-===%%%@--+****=-%@@%%%.  :@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@*   .#%@@@@@@@@%*=-:               .:=*@@@@@@@%%%=   #@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@-   :#%%@@@@%+.      :===-              =@@@@@#*#=  .@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@%.   .#%%%%%@#=++#%%%@@@@@#    :-=*%%+==--#@@@%%#-.  :@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@:   -#%%%+%@@@@@@@@@@@@@@*-==%@@@@@@@@@@@@@@%%#%+   =@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@-   -%%#+%@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@%%%%#    *@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@#   =****@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@%*#%+-   :@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@=    :+%%@@@@@@@@@%:::::::--===+%@@@@@@@@@#+%=   -%@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@%=   .%%%%@@@@@@@%             :@@@@@@@@@@: :   -@@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@%.  +%%%%%@@@@@@%:          .%@@@@@@@@@+       =@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@   =*%%%%%%%%%%%%+.      .+%@%%%%@@@%--+*      %@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@#   #*+*#%%%%%%%%%@%+.   =%@%%%%%%%#*+#@@@-     =@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@+   *@%#*+******++=-=-:===-+*******#%@@@@@=      #@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@=   :@@@@@%%%%%%=+***==**#+%@@@@@@@@@@@@%#%:     =@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@=    =@@@@@@@@@@@++*#####+*@@@@@@@@@@@@@##@-      %@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@=   +#%@@@@@*@@@@@#*++++=#@@@%@@@@@@@@@@##@-      +@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@=   :@@@@@@@*@@@@@@@@@%%@@@@@*@@@@@@@@@@#%#=.     -@@@@@@*#@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@+    +@@@@@@#%@@@@@@@@@@@@@@@*@@@@@@@@@@*%%#-:    .%@@@#- #@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@*    .#@@@@@@*@@@@@@@@@@@@@@%*@@@@@@@@@@*%%##-    .%#+:  :@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@#    -@@@@@@@#%@@@@@@@@@@@@@%#@@@@@@@@@@+%%%%*==.=-.     -@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@%.   .#@@@@@@@*%@@@@@@@@@@@@*%@@@@@@@@@#+%%%%%%%%%:     =@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@=  -*%@@@@@@@@+%@@@@@@@@@@%*@@@@@@@@@@+#%%%%%##%+     *@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@%+*%%%%@@@@@@@@+#@@@@@@@@%*@@@@@@@@%%#+%%%%##%%*  .:+#@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@%%#*-+%%%%%%%@@@@@@+#@%@@@@#*@@@@@@@%%%%=#%%%%%%#=  :+#%@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@%%#####*+=: =%%%%%%%%#%%@#*@%%@@#*@@**%@%#%%%+*%%%#*+-. :-==+**%@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@%####**#**+-.:+#%##%#--*+-=****+=%#==#%+=*%*:.-:::::::=+**##%%@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@%%%%%%###*=---::-:.......:::.:::=++-.==-::-==++*##%%%@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@%########%%%%@@@%#**++****#%@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ \n"+
                                "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ \n";

    public LogdogService(){
    }

    /**
     * A new instance is built only when the field is still null, so later calls return the same
     * object; the public constructor can still create separate instances with their own buffers
     * and flags.
     */
    public static LogdogService getInstance(){
        if (_LogdogService == null){
            _LogdogService = new LogdogService();
        }
        return _LogdogService;
    }

    private static final int PADDING = 2; // 填充空格数量

    /**
     * A null message is logged as the text "null", and an empty message becomes one empty line
     * framed by a four-arrow border.
     */
    private void printWithBorder(LogdogLevel level,String message) {
        if(message == null){
            message = "null";
        }
        // 确定行的最大长度
        String[] lines = message.split("\n");
        // Width is the longest line in UTF-16 chars; a message of lines of 3 and 10 chars gives
        // maxLength 10.
        int maxLength = 0;
        for (String line : lines) {
            if (line.length() > maxLength) {
                maxLength = line.length();
            }
        }

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);   //获取年
        int month = calendar.get(Calendar.MONTH)+1;   //获取月份，0表示1月份
        int day = calendar.get(Calendar.DAY_OF_MONTH);    //获取当前天数
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Fields are not zero-padded, so 09:05:03 is rendered as " 9:5:3" followed by
        // year-month-day.
        String time = " " + hour + ":" + minute + ":" + second +" " + year + "-" + month + "-" + day;
        StringBuilder context = new StringBuilder();
        // The timestamp goes only into the stored copy; logcat never receives it.
        context.append("\n" + time + "：\n");
        // Sends a blank entry so consecutive blocks are separated in logcat.
        logger(level,"\n");
        // 生成边界字符串
        String topBorder = generateLineTop(maxLength + PADDING * 2, '↓');
        logger(level,topBorder);
        context.append(topBorder);

        for (String line : lines) {
            // 格式化每一行的字符串
            String formattedLine = formatLine(line, maxLength);
            logger(level,formattedLine);
            context.append("\n"+formattedLine);
        }

        String bottomBorder = generateLineBottom(maxLength + PADDING * 2,'↑');
        logger(level,bottomBorder);
        context.append("\n"+bottomBorder);
        // The flag is set only by logo(), so only the logo itself is not stored.
        if(_isLogo)
            _isLogo = false;
        else {
            _logInfo.append(context);
            _logdogQueue.enqueue(context);
        }
    }

    private void logger(LogdogLevel level,String context){
        // When disabled every line is dropped here, but the caller still stores the block.
        if (!_enable)
            return;
        // The switch has no default, so a level without a matching case writes nothing.
        switch (level){
            case VERBOSE:
                Log.v(_tag, context);
                break;
            case DEBUG:
                Log.d(_tag, context);
                break;
            case INFO:
                Log.i(_tag, context);
                break;
            case WARN:
                Log.w(_tag, context);
                break;
            case ERROR:
                Log.e(_tag, context);
                break;
        }
    }

    // 生成下边界字符串
    private static String generateLineBottom(int length,char c) {
        // Repeats c exactly length times; a length of zero or less returns an empty string.
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < length; i++) {
            line.append(c);
        }
        return line.toString();
    }

    /**
     * Same loop as generateLineBottom; top and bottom borders differ only in the character passed
     * in.
     */
    private static String generateLineTop(int length,char c){
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < length; i++) {
            line.append(c);
        }
        return line.toString();
    }

    // 格式化单行字符串
    private static String formatLine(String line, int maxLength) {
        // Prefixes PADDING spaces, so "abc" becomes "  abc"; the width argument does not change
        // the result.
        StringBuilder formattedLine = new StringBuilder();
        for (int i = 0; i < PADDING; i++) {
            formattedLine.append(' ');
        }
        formattedLine.append(line);
        return formattedLine.toString();
    }

    /**
     * Call once early, with an Activity whose intent and package info are available, because this
     * is the only place the enable and crash-log flags are set.
     */
    public void initLogdogService(Activity activity) {

        // Debuggable builds always enable logcat output.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            _enable = true;
        }

        String enableLogdog = activity.getIntent().getStringExtra("enableLogdog");
        // Any build can also be enabled by launching with the string extra enableLogdog set to
        // exactly "true"; other values leave the flag as it was.
        if(enableLogdog != null && enableLogdog.equals("true")){
            _enable = true;
        }

        // The logo is printed only when output is enabled, and it is never stored.
        if (_enable)
            logo();

        // 崩溃日志文件
        File crashLogDir = new File(activity.getFilesDir(), _fileName);
        // Any existing entry at this path is removed before the scheduler receives it.
        if (crashLogDir.exists()) {
            crashLogDir.delete();
        }

        try {
            // GET_META_DATA is required or metaData would be null and the crash-log flag could not
            // be read.
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                _enableCrashLog = applicationInfo.metaData.getBoolean("ENABLE_CRASH_LOG", false);

            }
        } catch (Exception e) {
            // A lookup failure is only printed; the crash-log flag stays false and no scheduler
            // starts.
            e.printStackTrace();
        }

        // The scheduler exists only when the flag is true, so the field remains null otherwise.
        if (_enableCrashLog){
            _logdogScheduler = new LogdogScheduler(crashLogDir);
            _logdogScheduler.startLogging();
        }
    }

    /**
     * Counts characters in the matched ranges as two columns and all others as one, so "ab中" gives
     * 4.
     */
    private static int getDisplayLength(String str) {
        int length = 0;
        for (char c : str.toCharArray()) {
            if (isChinese(c)) {
                length += 2;
            } else {
                length++;
            }
        }
        return length;
    }

    /**
     * Checks the character against U+4E00 to U+9FA5 first and returns true on a match; otherwise
     * it returns the result of the second pattern.
     */
    private static boolean isChinese(char c) {
        boolean isC = String.valueOf(c).matches("[\\u4e00-\\u9fa5]");
        return isC?isC:String.valueOf(c).matches("[\\\\u3000-\\\\u303F]");
    }


    private void logo(){
        // The flag must be set before printing so printWithBorder skips storing this block and
        // then clears the flag.
        _isLogo = true;
        printWithBorder(LogdogLevel.INFO,_logo);
    }

    /***
     *  获取已记录的日志内容
     *
     * */
    protected String getLogInfo(){
        // Includes blocks logged while logcat output was disabled.
        return _logInfo.toString();
    }


    /***
     *  获取回收队列内容
     *
     * */
    public String getCrashLogInfo(){
        // Reads from the queue, not from _logInfo, so clearLogInfo() does not change what this
        // returns.
        return _logdogQueue.getInfos().toString();
    }

    /***
     *   清空已记录的日志
     * */
    protected void clearLogInfo(){
        // Empties only the text buffer and keeps its capacity; the queue keeps its entries.
        _logInfo.setLength(0);
    }


    @Override
    public void log(LogdogLevel level, String message) {
        // The message can span several lines; each is written to logcat as its own entry inside
        // the border.
        printWithBorder(level,message);
    }


    @Override
    public void log(LogdogLevel level, JSONObject jsonObject) {
        try {
            // toString(INDENT_SPACES) puts each key on its own indented line, and printWithBorder
            // then frames every line separately.
            printWithBorder(level,jsonObject.toString(INDENT_SPACES));
        } catch (Exception e){
            // A JSON serialization error or a null object ends up here; it is printed, and nothing
            // is logged or stored.
            e.printStackTrace();
        }
    }
}
