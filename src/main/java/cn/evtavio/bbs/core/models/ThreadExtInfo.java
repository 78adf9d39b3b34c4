/*
 * Carries a single int, plnum, which reads 0 when unset.
 */
package cn.evtavio.bbs.core.models;

public class ThreadExtInfo {
    private int plnum;

    public int getPlnum() {
        return plnum;
    }

    public void setPlnum(int plnum) {
        this.plnum = plnum;
    }
}
