/*
 * Collects labels with integer scores in two parallel vectors, kept in step by addLabel so index i
 * of each belongs together, and reads them back as a first label, a text summary or a
 * remote-control check.
 */
package com.renvolor.data;

import java.util.Vector;

/**
 * 识别结果
 */
public class RecognitionResult {
    private Long id = null;
    private String name = null;
    private ChannelProgram matchedProgram = null;

    Vector<String> labels;
    Vector<Integer> scores;


    public RecognitionResult() {
        labels = new Vector<>();
        scores = new Vector<>();
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ChannelProgram getMatchedProgram() {
        return matchedProgram;
    }

    public void setMatchedProgram(ChannelProgram matchedProgram) {
        this.matchedProgram = matchedProgram;
    }

    public void addLabel(String key, int score) {
        this.labels.add(key);
        this.scores.add(score);
    }

    public String getFirstLabel() {
        if (labels.size() > 0) {
            return labels.get(0);
        } else {
            // With no labels a fixed placeholder text is returned rather than null.
            return "未知物体";
        }
    }

    public String buildSummary() {
        String ret = "";
        for (int i = 0; i < labels.size(); i++) {
            // E.g. labels "tv" and "remote control" with scores 90 and 40 give "tv : 90\nremote
            // control : 40\n"; no labels give an empty string.
            ret += labels.get(i) + " : " + scores.get(i) + "\n";
        }
        return ret;
    }

    public boolean hasRemoteControl() {
        boolean ret = false;
        for (int i = 0; i < labels.size(); i++) {
            // Case-sensitive substring test: "tv remote control" matches, "Remote Control" does
            // not.
            if (labels.get(i).contains("remote control")) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
