/*
 * Runs a wizard as a stack of cards that share one data object. The first card is pushed at
 * construction. Next saves the current card into the data and pushes the card it names; Back pops
 * and cancels the current card. init must supply the data before the dialog is shown: show hands
 * that data to each card, and updateButtons does nothing while it is null. While doModal runs, a
 * timer asks the current card every 250 ms whether Back, Next and Finish are enabled. Finish
 * validates and saves the current card, then closes with OK.
 */
package melvotra.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import melvotra.Intl;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

/**
 * A dialog leading the user through cards (AWizardCard) that fill one data object: Back, Next,
 * Finish and Cancel. doModal returns OK when the user finished.
 */
public class WizardDlg<T> extends guiDialog
{
	private static final long serialVersionUID = 1L;

	/** The actions of a wizard, as the cards' isActionEnabled names them. */
	public static final int BACK = 0, NEXT = 1, CANCEL_ACTION = 2, HELP_ACTION = 3, FINISH = 4;

	private final Deque<AWizardCard<? super T>> d_cards = new ArrayDeque<>();
	private final JPanel d_cardHolder = new JPanel(new BorderLayout());
	private final JLabel d_cardTitle = new JLabel();
	private final JButton d_back = new JButton("< " + Intl.intl("Back"));
	private final JButton d_next = new JButton(Intl.intl("Next") + " >");
	private final JButton d_finish = new JButton(Intl.intl("Finish"));
	private final JButton d_cancel = new JButton(Intl.intl("Cancel"));
	private final Timer d_refresh;
	private T d_data;

	public WizardDlg(Window owner, String title, String header, AWizardCard<? super T> first)
	{
		super(owner, title, 0);
		// The top of the stack is the card on screen: each push is followed by show.
		d_cards.push(first);

		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(0, 8));
		JLabel head = new JLabel(header);
		head.setFont(head.getFont().deriveFont(Font.BOLD, head.getFont().getSize2D() + 2f));
		JPanel top = new JPanel(new BorderLayout(0, 4));
		top.add(head, BorderLayout.NORTH);
		top.add(d_cardTitle, BorderLayout.SOUTH);
		top.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
		pane.add(top, BorderLayout.NORTH);
		pane.add(d_cardHolder, BorderLayout.CENTER);

		d_back.addActionListener(e -> back());
		d_next.addActionListener(e -> next(true));
		d_finish.addActionListener(e -> finish());
		d_cancel.addActionListener(e -> cancel());
		setButtons(d_back, d_next, d_finish, d_cancel);
		// Enter presses Next at first; updateButtons moves the default to Finish whenever Next is
		// disabled.
		getRootPane().setDefaultButton(d_next);
		setResizable(true);

		// Polling lets the buttons follow changes to the data even when a card does not tell the
		// wizard about them.
		d_refresh = new Timer(250, e -> updateButtons());
	}

	/** Starts the wizard on its first card with the data it fills. */
	public void init(T data)
	{
		d_data = data;
		show(d_cards.peek());
	}

	public T getData()
	{
		return d_data;
	}

	@Override
	public int doModal()
	{
		d_refresh.start();
		try
		{
			return super.doModal();
		}
		finally
		{
			// Stopping in finally halts the timer even when the modal loop throws.
			d_refresh.stop();
		}
	}

	/** Goes on to the next card without checking the current one's entries. */
	public void skip()
	{
		next(false);
	}

	/** Cancels the wizard (its card stops its work, the dialog closes); true when it is cancelled. */
	public boolean cancel()
	{
		AWizardCard<? super T> card = d_cards.peek();
		if (card != null)
			card.cancel();
		// buttonPressed decides the final status, so this returns true only when the status ended
		// as CANCEL.
		buttonPressed(CANCEL);
		return d_status == CANCEL;
	}

	private void back()
	{
		// The first card is never popped, so Back does nothing while it is shown.
		if (d_cards.size() <= 1)
			return;
		// The card below is shown again and reloads the values it saved through initFrom; the
		// popped card's entries were never saved.
		d_cards.pop().cancel();
		show(d_cards.peek());
	}

	@SuppressWarnings("unchecked")
	private void next(boolean validate)
	{
		AWizardCard<? super T> card = d_cards.peek();
		// skip passes false here, so its entries are saved without being validated.
		if (validate && !card.validateData(true, true))
			return;
		card.saveTo(d_data);
		AWizardCard<? super T> next = card.getNext();
		// The current card has already saved, so Next on the last card writes the data and stays
		// on that card.
		if (next == null)
			return;
		d_cards.push(next);
		show(next);
	}

	private void finish()
	{
		AWizardCard<? super T> card = d_cards.peek();
		if (!card.validateData(true, true))
			return;
		card.saveTo(d_data);
		// OK is sent only after the current card's entries pass validation and are saved; earlier
		// cards saved theirs when they were left going forward.
		buttonPressed(OK);
	}

	private void show(AWizardCard<? super T> card)
	{
		// The holder holds one card at a time.
		d_cardHolder.removeAll();
		d_cardHolder.add(card, BorderLayout.CENTER);
		d_cardTitle.setText(card.getTitle());
		card.initFrom(d_data);
		updateButtons();
		Dimension pref = getPreferredSize();
		// Grows the dialog when the new card needs more room but never shrinks it; before the
		// dialog is visible its size is left alone.
		if (isVisible() && (pref.width > getWidth() || pref.height > getHeight()))
			setSize(Math.max(pref.width, getWidth()), Math.max(pref.height, getHeight()));
		d_cardHolder.revalidate();
		d_cardHolder.repaint();
	}

	/** Shows the title of the current card again. */
	void updateTitle()
	{
		AWizardCard<? super T> card = d_cards.peek();
		if (card != null)
			d_cardTitle.setText(card.getTitle());
	}

	private void updateButtons()
	{
		AWizardCard<? super T> card = d_cards.peek();
		// Until init supplies the data, the buttons keep whatever state they have.
		if (card == null || d_data == null)
			return;
		// Back also needs a card below the current one, so with one card it stays disabled
		// whatever the card answers.
		d_back.setEnabled(d_cards.size() > 1 && card.isActionEnabled(d_data, BACK));
		d_next.setEnabled(card.isActionEnabled(d_data, NEXT));
		d_finish.setEnabled(card.isActionEnabled(d_data, FINISH));
		getRootPane().setDefaultButton(d_next.isEnabled() ? d_next : d_finish);
	}
}
