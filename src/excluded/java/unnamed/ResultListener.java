/*
 * Single-method callback that receives each ResultEvent passed to it.
 */
package unnamed;

public interface ResultListener {
  void onResult(ResultEvent result);
}
