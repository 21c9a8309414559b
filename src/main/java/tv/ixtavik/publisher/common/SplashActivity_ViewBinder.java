/*
 * Binds SplashActivity by returning a new SplashActivity_ViewBinding built from the target, finder
 * and source, which then serves as the Unbinder.
 */
package tv.ixtavik.publisher.common;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SplashActivity_ViewBinder implements ViewBinder<SplashActivity> {
  @Override public Unbinder bind(Finder finder, SplashActivity target, Object source) {
    return new SplashActivity_ViewBinding<>(target, finder, source);
  }
}
