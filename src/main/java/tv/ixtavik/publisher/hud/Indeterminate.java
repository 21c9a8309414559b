/*
 * Contract for an open-ended progress view whose animation speed can be scaled.
 */
package tv.ixtavik.publisher.hud;

public interface Indeterminate
{
    void setAnimationSpeed(float scale);
}
