// Stand-in for the maker's credentials dialog, which no registry serves: the host, a user name
// and a hidden password filled from the constructor, and a "save" check box.
package com.gs.vd.eclipse.core.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CredentialsDialog extends Dialog {

	private final String host;
	private String userName;
	private String password;
	private boolean save;
	private Text userNameText;
	private Text passwordText;
	private Button saveButton;

	public CredentialsDialog(final Shell parentShell, final String host, final String userName, final String password) {
		super(parentShell);
		this.host = host;
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		new Label(area, SWT.NONE).setText("Host:"); //$NON-NLS-1$
		new Label(area, SWT.NONE).setText(host);
		userNameText = createText(area, "User name:", userName, SWT.NONE); //$NON-NLS-1$
		passwordText = createText(area, "Password:", password, SWT.PASSWORD); //$NON-NLS-1$
		saveButton = new Button(area, SWT.CHECK);
		saveButton.setText("Save"); //$NON-NLS-1$
		return area;
	}

	private static Text createText(final Composite area, final String label, final String value, final int style) {
		new Label(area, SWT.NONE).setText(label);
		final Text text = new Text(area, SWT.BORDER | style);
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		return text;
	}

	@Override
	protected void okPressed() {
		userName = userNameText.getText();
		password = passwordText.getText();
		save = saveButton.getSelection();
		super.okPressed();
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isSave() {
		return save;
	}
}
