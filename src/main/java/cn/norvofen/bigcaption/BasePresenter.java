package cn.norvofen.bigcaption;

/**
 * Base of the screen presenters in the *Contract interfaces. The view calls start() once it is
 * ready to be filled.
 */
public interface BasePresenter {

    void start();
}
