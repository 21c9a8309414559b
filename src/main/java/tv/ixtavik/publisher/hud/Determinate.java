/*
 * Contract for a progress view that has a maximum and a current value.
 */
package tv.ixtavik.publisher.hud;

public interface Determinate
{
    void setMax(int maxProgress);
    void setProgress(int progress);
}
