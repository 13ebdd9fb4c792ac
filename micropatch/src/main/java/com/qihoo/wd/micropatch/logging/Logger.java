/*
 * Formats log lines with a timestamp, level and class name and hands them to NativeMsg instead of
 * writing them itself. Each level method first calls check() to pick up a positive global level.
 * It then compares the logger's level with its own threshold (info 1, warning 2, debug 3 by
 * default, error 4, fatal 5). Only then does it call log(), which applies the LogAttributes name
 * filter before sending. All loggers share one date-format holder, one NativeMsg and one lazily
 * created writer.
 */
package com.qihoo.wd.micropatch.logging;

import com.qihoo.wd.micropatch.ipatch.IPatchAssist;
import com.qihoo.wd.micropatch.ipatch.NativeMsg;
import com.qihoo.wd.micropatch.ipatch.PatchAssistImpl;
import com.qihoo.wd.micropatch.ipatch.message.IPatchJsonBuilder;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class Logger implements ILogger {
    private final String className;
    private final String simpleName;
    private volatile boolean enable = false;
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
     */
    private static final ThreadLocal<DateFormat> df = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS"));
    private final String LEVEL_INFO  = "INFO";
    private final String LEVEL_ERROR = "ERROR";
    private final String LEVEL_DEBUG = "DEBUG";
    private final String LEVEL_FATAL = "FATAL";
    private static final NativeMsg nmsg = NativeMsg.getNativeMsg();
    /**
     * Shared by every Logger; created once by getWriter or replaced through setWriter.
     */
    private static BufferedWriter writer;
    /**
     * Only the write lock is used, in debug(String, int), so debug output from one logger instance
     * goes out one call at a time.
     */
    final ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();

    private IPatchAssist param = new PatchAssistImpl();

    private String mode = Mode.FILE.toString();

    private int debugLevel = 0;

    public String getClassName() {
        return className;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public boolean getEnable() {
        return enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public IPatchAssist getParam() {
        return param;
    }

    public String getMode() {
        return mode;
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public void setDebugLevel(int debugLevel) {
        this.debugLevel = debugLevel;
    }

    /**
     * Creates the writer lazily with a double check. Only the path from the first successful call
     * is used; later calls return the existing writer whatever path they pass. If opening the file
     * fails, the field stays null, null is returned, and the next call tries again.
     */
    public static BufferedWriter getWriter(String path) {
        if(writer == null){
            synchronized (BufferedWriter.class){
                if(writer == null) {
                    try {
                        writer = new BufferedWriter(new FileWriter(path, true));
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return writer;
    }

    public void setEnable(boolean enable){
        this.enable = enable;
    }

    public Logger(Class aClass) {
        this.className = aClass.getName();
        this.simpleName = aClass.getSimpleName();
    }

    public Logger(String className) {
        this.className = className;
        this.simpleName = className;
    }

    /**
     * A positive global level overrides the logger's own level, while zero or a negative value
     * leaves it as is. Example: own level 1 and global 4 give 4, so error() starts passing.
     */
    void check(){

        try{
            int globalLevel = LogAttributes.getDebugLevel();
            if (globalLevel > 0 && globalLevel != this.debugLevel) {
                this.debugLevel = globalLevel;
            }
        }catch (Throwable e){
            // ignore
        }
    }

    public void setWriter(BufferedWriter writer){
        Logger.writer = writer;
    }

    public void setMode(String mode){
        this.mode = mode;
    }

    public void setAssist(IPatchAssist param) {
        this.param = param;
    }

    public void warning(String msg) {
        check();
        if(this.debugLevel >= 2){
            this.log(msg, LEVEL_INFO);
        }
    }

    @Override
    public void info(String msg) {
        check();
        if(this.debugLevel >= 1){
            this.log(msg, LEVEL_INFO);
        }
    }

    /**
     * Needs level 5 or more. The stack trace goes out as one FATAL entry, then each extra string
     * as its own ERROR entry, so an empty errs array sends only the trace.
     */
    @Override
    public void fatal(Throwable t, String... errs) {
        check();
        if(this.debugLevel >= 5){
            StringWriter errors = new StringWriter();
            PrintWriter printWriter = new PrintWriter(errors);
            t.printStackTrace(printWriter);
            printWriter.flush();
            errors.flush();
            this.log(errors.toString(), LEVEL_FATAL);
            for (String err : errs) {
                this.log(err, LEVEL_ERROR);
            }
        }
    }

    @Override
    public void error(String msg) {
        check();
        if(this.debugLevel >= 4) {
            this.log(msg, LEVEL_ERROR);
        }
    }

    public void debug(String msg, int level) {
        check();
        // Higher levels let more through. Example: at level 3, debug(msg) (level 3) is sent, but
        // the level 5 message from debug(Throwable) is dropped.
        if (this.debugLevel <= 0 || this.debugLevel < level) {
            return;
        }
        this.rwlock.writeLock().lock();
        try {
            this.log(msg, LEVEL_DEBUG);
        } finally {
            this.rwlock.writeLock().unlock();
        }
    }

    @Override
    public void debug(String msg) {
        debug(msg, 3);
    }

    public void debug(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        debug(sw.toString(), 5);
    }

    public void debug(Throwable t, String msg) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        msg = msg + ":" + sw.toString();
        debug(msg, 5);
    }

    /**
     * Any Throwable from NativeMsg is swallowed, so a failed send never reaches the caller.
     */
    void safeSend(String msg, int type) {
        try {
            Logger.nmsg.sendMsg(msg, 3);
        } catch (Throwable ignored) {
        }
    }

    private void log(String msg, String level){
        check();
        // The filter tests getClassName(), which is the full name for class-based loggers.
        if(!LogAttributes.contains(this.getClassName())){
            return;
        }
        StringBuilder sb = new StringBuilder();
        // The line reads "dd/MM/yyyy HH:mm:ss.SSS - [LEVEL] - [class] - msg" followed by a
        // newline.
        String now = df.get().format(new Date());
        sb.append(now).append(" - ");
        sb.append("[").append(level).append("] - ");
        sb.append("[").append(this.getClassName()).append("] - ");
        sb.append(msg);
        sb.append("\n");
        // With any positive level, the plain line is sent and the method stops. The enable flag
        // and the JSON form below apply only when the level is zero or less.
        if(this.debugLevel > 0){
            this.safeSend(sb.toString(), 3);
            return;
        }
        if(!this.isEnable()){
            return;
        }

        JSONObject jsonObject = new JSONObject();
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("class=").append(this.getClassName());
        logBuilder.append("&level=").append(level);
        logBuilder.append("&time=").append(now);
        logBuilder.append("&message=").append(msg);
        String json = new IPatchJsonBuilder(jsonObject)
            .addExtra(new IPatchJsonBuilder.Extra().setK("logger").setV(logBuilder.toString()))
            .build();
        this.safeSend(json, 3);
    }

    /**
     * Static variant that needs no logger: it has no level check, no name filter and no class name
     * in the line, and exceptions from sendMsg are not caught.
     */
    public static void sdebug(String msg) {
        StringBuilder sb = new StringBuilder();
        String level = "debug";
        String now = df.get().format(new Date());
        sb.append(now).append(" - ");
        sb.append("[").append(level).append("] - ");
        sb.append(msg);
        sb.append("\n");
        Logger.nmsg.sendMsg(sb.toString(), 3);
    }
}
