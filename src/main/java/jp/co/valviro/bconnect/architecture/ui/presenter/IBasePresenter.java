/*
 * Base contract for presenters: attachView hands a presenter its typed view.
 */
package jp.co.valviro.bconnect.architecture.ui.presenter;

import jp.co.valviro.bconnect.architecture.ui.views.IBaseView;

public interface IBasePresenter<V extends IBaseView> {

    void attachView(V view);

}
