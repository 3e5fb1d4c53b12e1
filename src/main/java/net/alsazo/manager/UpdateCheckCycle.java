/*
 * Runs one update check at a time; automatic starts need foreground() first, and finish() reopens.
 */
package net.alsazo.manager;

final class UpdateCheckCycle {
    private boolean pending, running;
    void foreground(){pending=true;}
    boolean start(boolean explicit){ if(running||(!explicit&&!pending)) return false; running=true; pending=false; return true; }
    void finish(){running=false;}
    boolean pending(){return pending;}
}
