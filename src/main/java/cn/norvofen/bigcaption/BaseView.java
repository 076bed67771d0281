package cn.norvofen.bigcaption;

/**
 * Base of the screen views in the *Contract interfaces. Each presenter hands itself to its view
 * through setPresenter.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);
}
