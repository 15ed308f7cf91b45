/*
 * Presents one form element to a field view and keeps it in step with an edit session looked up by
 * session id. Attaching registers the presenter as a session listener and sets the title link and
 * the invalid icon once. Any base element change the session reports then pushes title, tooltip,
 * placeholder, editable, required and visibility state to the view. A save action clears focus,
 * and detaching unregisters the listener before the view is released.
 */
package com.zenrivo.easysquare.controller;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.zenrivo.easysquare.data.BaseElement;
import com.zenrivo.easysquare.data.forms.FormElement;
import com.zenrivo.easysquare.editsession.EditSession;
import com.zenrivo.easysquare.editsession.EditSessionListener;
import com.zenrivo.easysquare.editsession.EditSessionProvider;

public abstract class BaseFieldPresenter<V extends BaseFieldView> extends MvpBasePresenter<V> implements EditSessionListener {

	private final FormElement fieldModel;

	private BaseFieldView view;
	public final EditSession editSession;

	protected BaseFieldPresenter(FormElement fieldModel, String sessionId) {
		this.fieldModel = fieldModel;
		this.editSession = EditSessionProvider.getInstance().getEditSession(sessionId);
	}

	@Override
	public void attachView(V view) {
		super.attachView(view);
		this.editSession.addSessionListener(this);
		this.view = view;
		this.view.initTitleURLView(fieldModel.getTitleUrl());
		this.view.showInValidIcon(!fieldModel.isValid() && fieldModel.isShowInvalidIcon());
	}

	protected void updateView() {
		view.updateTitleView(fieldModel.getTitle());
		view.updateTooltipView(fieldModel.getTooltip());
		view.updatePlaceholderView(fieldModel.getPlaceholder());
		view.updateEditableState(fieldModel.isEditable());
		// Java binds && tighter than ||, so the title is marked required when a required field is
		// still empty, or whenever the field is invalid; a filled-out but invalid field still
		// shows as required.
		view.updateRequiredState(fieldModel.isRequired() && !fieldModel.isFilledOut() || !fieldModel.isValid());
		view.updateVisibilityState(fieldModel.isVisible());
	}

	@Override
	public void detachView() {
		this.editSession.removeSessionListener(this);
		super.detachView();
	}

	@Override
	public void onBaseElementChanged(BaseElement element) {
		updateView();
	}

	@Override
	public void onSaveFormAction() {
		ifViewAttached(BaseFieldView::removeFocusFromAllViews);
	}
}
