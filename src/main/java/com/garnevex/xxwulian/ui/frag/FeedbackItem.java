/*
 * Holds one report's date, content and status as public fields, which FeedbackAdapter reads
 * directly.
 */
package com.garnevex.xxwulian.ui.frag;

public class FeedbackItem {
    public String date;      // 日期
    public String content;   // 反馈内容
    public String status;    // 处理状态

    public FeedbackItem(String date, String content, String status) {
        this.date = date;
        this.content = content;
        this.status = status;
    }
}
