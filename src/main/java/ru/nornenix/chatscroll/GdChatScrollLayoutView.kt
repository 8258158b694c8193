/*
 * Sends the scroll geometry of the first ScrollView inside this container to JS while watching is
 * on. Three kinds of trigger lead to reportLayout: global layout changes in the view tree, scroll
 * changes in the view tree, and React Native's global scroll-view layout callbacks, filtered to
 * scroll views under this container. reportLayout skips sending when the four pixel values equal
 * those of the last event. Listeners are registered only while watching is set and the view is
 * attached; turning watching off or detaching removes them.
 */
package ru.nornenix.chatscroll

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ScrollView
import com.facebook.react.views.scroll.ReactScrollViewHelper
import com.facebook.react.views.scroll.ScrollEventType
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/// Контейнер, который следит за вложенным ScrollView и, пока включено `watching`,
/// отправляет в JS высоту содержимого, высоту окна прокрутки, смещение и нижний отступ
/// (в dp) через событие onNativeLayout.
class GdChatScrollLayoutView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  /**
   * Each payload value is in dp, as a Double.
   */
  val onNativeLayout by EventDispatcher<Map<String, Double>>()
  private var watching = false
  private var observer: ViewTreeObserver? = null
  // Снимок последних отправленных значений, чтобы не слать одинаковые события.
  private var lastSnapshot: List<Int>? = null

  /**
   * Both listeners are kept in fields so that the same instances can be removed later.
   */
  private val listener = ViewTreeObserver.OnGlobalLayoutListener { reportLayout() }
  private val scrollListener = ViewTreeObserver.OnScrollChangedListener { reportLayout() }

  // Слушатели ReactScrollViewHelper глобальные: учитываются только ScrollView внутри этого контейнера.
  private val nativeLayoutListener = object : ReactScrollViewHelper.LayoutChangeListener,
    ReactScrollViewHelper.ScrollListener {
    override fun onLayoutChange(scrollView: ViewGroup) = reportOwnedLayout(scrollView)

    override fun onLayout(scrollView: ViewGroup?) {
      scrollView?.let { reportOwnedLayout(it) }
    }

    override fun onScroll(scrollView: ViewGroup?, scrollEventType: ScrollEventType?, xVelocity: Float, yVelocity: Float) {}
  }

  init {
    clipChildren = false
    clipToPadding = false
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // Дочерние view размещает React Native.
  }

  /**
   * Takes the size from the parent's spec as given, without measuring children.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    setMeasuredDimension(
      MeasureSpec.getSize(widthMeasureSpec),
      MeasureSpec.getSize(heightMeasureSpec),
    )
  }

  fun setWatching(value: Boolean) {
    if (watching == value) return
    watching = value
    // Cleared so that the first report after a toggle is always sent, even if the values are
    // unchanged.
    lastSnapshot = null
    // If the view is not attached yet, onAttachedToWindow starts watching later.
    if (value && isAttachedToWindow) startWatching() else stopWatching()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (watching) startWatching()
  }

  override fun onDetachedFromWindow() {
    stopWatching()
    super.onDetachedFromWindow()
  }

  private fun startWatching() {
    // Both setWatching and onAttachedToWindow call this, so the guard prevents registering twice.
    if (observer != null) return
    val treeObserver = viewTreeObserver
    treeObserver.addOnGlobalLayoutListener(listener)
    treeObserver.addOnScrollChangedListener(scrollListener)
    // Removal must use the same observer instance the listeners were added to.
    observer = treeObserver
    ReactScrollViewHelper.addLayoutChangeListener(nativeLayoutListener)
    ReactScrollViewHelper.addScrollListener(nativeLayoutListener)
    // Сразу отправляем текущее состояние уже разложенного содержимого.
    reportLayout()
  }

  fun stopWatching() {
    // A non-null observer means the helper listeners were added, so they are removed only in that
    // case.
    if (observer != null) {
      ReactScrollViewHelper.removeLayoutChangeListener(nativeLayoutListener)
      ReactScrollViewHelper.removeScrollListener(nativeLayoutListener)
    }
    // A dead ViewTreeObserver throws on removal, so it is skipped.
    observer?.takeIf { it.isAlive }?.apply {
      removeOnGlobalLayoutListener(listener)
      removeOnScrollChangedListener(scrollListener)
    }
    observer = null
  }

  private fun reportOwnedLayout(scrollView: ViewGroup) {
    var view: View? = scrollView
    // Climbs the parent chain until it reaches this view or runs out. For example, a scroll view
    // in a sibling container reaches the root and ends with null.
    while (view != null && view !== this) view = view.parent as? View
    if (view === this && scrollView is ScrollView) reportLayout()
  }

  private fun reportLayout() {
    // Queued callbacks can still arrive after watching stops or the view detaches.
    if (!watching || !isAttachedToWindow) return
    val scrollView = findScrollView(this) ?: return
    val content = scrollView.getChildAt(0) ?: return
    // A zero height means the views are not laid out yet, so nothing is sent.
    if (scrollView.height <= 0 || content.height <= 0) return
    // The comparison uses raw pixels, so only a change of at least 1px produces a new event.
    val snapshot = listOf(
      content.height,
      scrollView.height,
      scrollView.scrollY,
      scrollView.paddingBottom,
    )
    if (snapshot == lastSnapshot) return
    lastSnapshot = snapshot
    val density = resources.displayMetrics.density
    // Pixels are divided by density; for example, 2750px at density 2.75 becomes 1000.0.
    onNativeLayout(
      mapOf(
        "contentHeight" to content.height / density.toDouble(),
        "viewportHeight" to scrollView.height / density.toDouble(),
        "offset" to scrollView.scrollY / density.toDouble(),
        "bottomInset" to scrollView.paddingBottom / density.toDouble(),
      ),
    )
  }

  // Поиск первого ScrollView в глубину, начиная с самого view.
  private fun findScrollView(view: View): ScrollView? {
    // The container itself is checked first, and the first match in depth-first order wins, so any
    // later ScrollView is ignored.
    if (view is ScrollView) return view
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        findScrollView(view.getChildAt(index))?.let { return it }
      }
    }
    return null
  }
}
