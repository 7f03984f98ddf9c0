/*
 * Wraps a list of EQ settings as a LorvevelBaseMsg; getMsgContent returns that same list instance.
 */
package com.lorvevel.sdk.api.message;

import java.util.LinkedList;

public class LorvevelEQStatusMsg extends LorvevelBaseMsg {

    private LinkedList<LorvevelEQSettings> eqList;

    public LorvevelEQStatusMsg(LinkedList<LorvevelEQSettings> info) {
        super();
        eqList = info;
    }

    @Override
    public LinkedList<LorvevelEQSettings> getMsgContent() {
        return eqList;
    }
}
