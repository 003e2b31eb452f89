/*
 * Shows the symbols of an ELF file as a tree with sortable, movable and hideable columns, a filter
 * bar and name autocomplete. loadElfFile clears the view, then parses the file with LiveTypeIndex
 * and builds ElfSymbolItem roots on a progress-dialog worker thread, and hands the result to the
 * UI thread, which sets the input, records currentElfFile and rebuilds the autocomplete names.
 * Column widths and order live in an IMemento: init supplies one, restoreState applies it after
 * the columns are built, and saveState and a tree listener write it back. A column is hidden by
 * giving it width 0, and the filter tests only top-level rows.
 */
package com.gs.elftools.view;

import com.gs.elftools.view.components.ElfToolsActions;
import com.gs.elftools.view.model.ElfSymbolItem;
import com.gs.elftools.view.model.StructureType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.embedcdt.debug.gdbjtag.core.live.LiveTypeIndex;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.part.ViewPart;

public class ElfToolsView extends ViewPart {
	public static final String ID = "com.gs.elftools.toolview.ElfToolsView";
	/**
	 * The part title is always reset to this text; the resolved project or file name goes to the
	 * actions through updateElfInfo instead.
	 */
	private static final String PART_NAME_BASE = "Global Variables Address";

	/**
	 * Created in createPartControl; every method that touches it assumes that has already run.
	 */
	public TreeViewer treeViewer;
	/**
	 * Set only by the UI-thread step of a successful load and nulled by clearView; createMapFile
	 * parses this file again.
	 */
	private File currentElfFile;
	private String currentDisplayName = "";
	/**
	 * Never null after init, so restoreState and the resize listener always have a target.
	 */
	private IMemento memento;

	/**
	 * The index in this array identifies a column everywhere: it is passed to the label provider,
	 * suffixes the memento width key and is compared with the sorter's column constants, so
	 * reordering entries changes all three.
	 */
	private String[] columnNames = {
			"Name", "Type", "Size", "Address", "Offset",
			"StructureType", "Parameters", "ParamCount",
			"EndAddress", "BitField", "InnerType"
	};
	/**
	 * Filled in createPartControl, in step with viewerColumns and with the same indices as
	 * columnNames.
	 */
	private TreeColumn[] allColumns = new TreeColumn[columnNames.length];
	private TreeViewerColumn[] viewerColumns = new TreeViewerColumn[columnNames.length];
	
	private ElfToolsActions action;
	private ElfSymbolViewerSorter sorter;
	private Text filterText;
	/**
	 * Sorted, distinct symbol names from every tree level; rebuilt after each load and emptied by
	 * clearView.
	 */
	private List<String> allNames = new ArrayList<>();
	private ContentProposalAdapter autoCompleteAdapter;
	private ElfSymbolFilter filter;
	private Button btnName;
	private Button btnStartAddr;
	private Button btnEndAddr;
	private Combo filterCombo;

	/**
	 * Without a workbench memento a fresh root is created so column state can still be written and
	 * read during this session; super.init still receives the original, possibly null, argument.
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		if (memento == null) {
			this.memento = XMLMemento.createWriteRoot("ELF_SYMBOLS_VIEW");
		} else {
			this.memento = memento;
		}
		super.init(site, memento);
	}

	/**
	 * Writes the same keys as saveColumnStateToMemento, but into the memento the workbench passes.
	 * Order is the creation indices in display order, e.g. "0,2,1,3,4,5,6,7,8,9,10" after Type is
	 * dragged in front of Name; widths go under keys such as "columnWidth_Name".
	 */
	public void saveState(IMemento memento) {
		if (memento == null) {
			return;
		}

		if (treeViewer == null || treeViewer.getTree().isDisposed()) {
			return;
		}

		TreeColumn[] columns = treeViewer.getTree().getColumns();
		int[] columnOrder = treeViewer.getTree().getColumnOrder();

		StringBuilder orderBuilder = new StringBuilder();
		for (int i = 0; i < columnOrder.length; i++) {
			if (i > 0) {
				orderBuilder.append(",");
			}
			orderBuilder.append(columnOrder[i]);
		}
		memento.putString(MEMENTO_KEY_COLUMN_ORDER, orderBuilder.toString());

		for (int i = 0; i < columnNames.length; i++) {
			if (allColumns[i] != null && !allColumns[i].isDisposed()) {
				memento.putInteger(MEMENTO_KEY_COLUMN_WIDTH_PREFIX + columnNames[i],
					allColumns[i].getWidth());
			}
		}
	}
	private static final String MEMENTO_KEY_COLUMN_ORDER = "columnOrder";
	private static final String MEMENTO_KEY_COLUMN_WIDTH_PREFIX = "columnWidth_";

	/**
	 * The filter bar is created first so it sits above the tree in the one-column grid.
	 * restoreState must follow column creation, because it looks up allColumns.
	 */
	public void createPartControl(Composite parent) {
		GridLayout layout = new GridLayout(1, false);
		parent.setLayout(layout);
		createStatusLineComposite(parent);

		Composite composite = new Composite(parent, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd_composite);
		FillLayout layoutComposite = new FillLayout();
		composite.setLayout(layoutComposite);

		treeViewer = new TreeViewer(composite, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
		treeViewer.setContentProvider(new ElfSymbolContentProvider());
		treeViewer.getTree().setHeaderVisible(true);
		treeViewer.getTree().setLinesVisible(true);
		// The label provider gives every cell a tooltip; the viewer shows them only with this.
		ColumnViewerToolTipSupport.enableFor(treeViewer);

		sorter = new ElfSymbolViewerSorter();
		treeViewer.setComparator(sorter);

		filter = new ElfSymbolFilter();
		treeViewer.addFilter(filter);

		// Each column gets a label provider built with its own index, which selects which field
		// that column shows.
		for (int i = 0; i < columnNames.length; i++) {
			viewerColumns[i] = new TreeViewerColumn(treeViewer, SWT.LEFT);
			viewerColumns[i].setLabelProvider(new ElfSymbolLabelProvider(i));
			allColumns[i] = viewerColumns[i].getColumn();
			allColumns[i].setText(columnNames[i]);
			allColumns[i].setResizable(true);
			allColumns[i].setMoveable(true);
			
			// Offset through InnerType start hidden. Making them non-resizable stops the user
			// dragging them open; only the configure dialog or a restored width reopens them.
			if (i == 4 || i == 5 || i == 6 || i == 7 || i == 8 || i == 9 || i == 10) {
				allColumns[i].setWidth(0);
				allColumns[i].setResizable(false);
			} else {
				allColumns[i].setWidth(100);
			}

			// A final copy is taken so each header listener keeps its own index.
			final int columnIndex = i;
			allColumns[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The arrow direction is read from the sorter after setSortColumn, so it shows
					// whatever direction that call leaves.
					sorter.setSortColumn(columnIndex);
					treeViewer.getTree().setSortColumn(allColumns[columnIndex]);
					treeViewer.getTree().setSortDirection(sorter.isAscending() ? SWT.UP : SWT.DOWN);
					treeViewer.refresh();
				}
			});
		}
		
		// These replace the default 100 for the visible columns; restoreState may replace them
		// again with saved widths.
		allColumns[0].setWidth(300);
		allColumns[1].setWidth(360);
		allColumns[2].setWidth(80);

		// Only the header arrow is set here, to match the column and direction the sorter starts
		// with; setSortColumn is not called.
		treeViewer.getTree().setSortColumn(allColumns[ElfSymbolViewerSorter.COLUMN_ADDRESS]);
		treeViewer.getTree().setSortDirection(sorter.isAscending() ? SWT.UP : SWT.DOWN);
		// The actions receive this view, so they are built only once the tree exists.
		action = new ElfToolsActions(this);
		action.create();
		getViewSite().setSelectionProvider(treeViewer);
		restoreState();
		addColumnStateListeners();
	}
	
	/**
	 * Saved widths are applied first: a width of 0 re-hides a column and locks it, and any other
	 * width unlocks it. An order string that fails to parse as integers is ignored and the
	 * creation order stays.
	 */
	private void restoreState() {
		if (memento == null) {
			return;
		}

		if (treeViewer == null || treeViewer.getTree().isDisposed()) {
			return;
		}

		for (int i = 0; i < columnNames.length; i++) {
			Integer width = memento.getInteger(MEMENTO_KEY_COLUMN_WIDTH_PREFIX + columnNames[i]);
			if (width != null) {
				if (allColumns[i] != null && !allColumns[i].isDisposed()) {
					allColumns[i].setWidth(width);
					if (width > 0){
						allColumns[i].setResizable(true);
					} else {
						allColumns[i].setResizable(false);						
					}
				}
			}
		}

		String orderStr = memento.getString(MEMENTO_KEY_COLUMN_ORDER);
		if (orderStr != null && !orderStr.isEmpty()) {
			try {
				String[] orderParts = orderStr.split(",");
				int[] columnOrder = new int[orderParts.length];
				for (int i = 0; i < orderParts.length; i++) {
					columnOrder[i] = Integer.parseInt(orderParts[i].trim());
				}
				treeViewer.getTree().setColumnOrder(columnOrder);
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * The listener is on the Tree control, so it fires when the whole tree is resized or moved,
	 * not when one column is dragged; column changes reach the workbench memento through
	 * saveState.
	 */
	private void addColumnStateListeners() {
		treeViewer.getTree().addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				if (memento != null) {
					saveColumnStateToMemento();
				}
			}

			public void controlMoved(ControlEvent e) {
				if (memento != null) {
					saveColumnStateToMemento();
				}
			}
		});
	}

	/**
	 * Same encoding as saveState, written into this view's own memento.
	 */
	private void saveColumnStateToMemento() {
		if (memento == null || treeViewer == null || treeViewer.getTree().isDisposed()) {
			return;
		}

		int[] columnOrder = treeViewer.getTree().getColumnOrder();
		StringBuilder orderBuilder = new StringBuilder();
		for (int i = 0; i < columnOrder.length; i++) {
			if (i > 0) {
				orderBuilder.append(",");
			}
			orderBuilder.append(columnOrder[i]);
		}
		memento.putString(MEMENTO_KEY_COLUMN_ORDER, orderBuilder.toString());

		for (int i = 0; i < columnNames.length; i++) {
			if (allColumns[i] != null && !allColumns[i].isDisposed()) {
				memento.putInteger(MEMENTO_KEY_COLUMN_WIDTH_PREFIX + columnNames[i],
					allColumns[i].getWidth());
			}
		}
	}
	
	public void setFocus() {
	}
	
	/**
	 * Builds a single row of six cells: type combo, label, filter text and three radio buttons,
	 * matching the six-column GridLayout. The combo items must match the strings that
	 * ElfSymbolFilter.select compares.
	 */
	private void createStatusLineComposite(Composite parent) {
		Composite filterComposite = new Composite(parent, SWT.NONE);
		filterComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_filterComposite = new GridLayout(6, false);
		gl_filterComposite.marginWidth = 0;
		gl_filterComposite.marginHeight = 0;
		filterComposite.setLayout(gl_filterComposite);
		
		filterCombo = new Combo(filterComposite, SWT.NONE);
		String[] filterItems = { "All", "Variable", "Function" };
		filterCombo.setItems(filterItems);
		filterCombo.select(0);
		
		Label lblFilter = new Label(filterComposite, SWT.NONE);
		lblFilter.setText(" Filter:");
		
		// With SWT.CANCEL, clicking the clear icon sends widgetDefaultSelected with detail
		// ICON_CANCEL; emptying the text then fires the modify listener, which clears the filter.
		filterText = new Text(filterComposite, SWT.BORDER | SWT.SEARCH | SWT.CANCEL);
		GridData gd_filterText = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd_filterText.widthHint = 242;
		filterText.setLayoutData(gd_filterText);
		// Every keystroke refilters and refreshes the whole tree.
		filterText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				applyFilter(filterText.getText());
			}
		});
		filterText.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				if (e.detail == SWT.ICON_CANCEL) {
					filterText.setText("");
				}
			}
		});
		
		// Case-insensitive substring match against allNames, ignoring the cursor position; e.g.
		// "count" proposes both "g_Counter" and "countMax" in allNames' sorted order. Blank input
		// proposes nothing.
		IContentProposalProvider proposalProvider = new IContentProposalProvider() {
			public IContentProposal[] getProposals(String contents, int position) {
				if (contents == null || contents.trim().isEmpty()) {
					return new IContentProposal[0];
				}
				String lowerContents = contents.toLowerCase();
				List<IContentProposal> proposals = new ArrayList<>();
				for (String name : allNames) {
					if (name.toLowerCase().contains(lowerContents)) {
						proposals.add(new ContentProposal(name));
					}
				}
				return proposals.toArray(new IContentProposal[0]);
			}
		};
		
		// With no keystroke and no activation characters, the adapter opens proposals
		// automatically as the user types.
		autoCompleteAdapter = new ContentProposalAdapter(
			filterText,
			new TextContentAdapter(),
			proposalProvider,
			null,
			null
		);
		
		// The three radios share one parent, so SWT keeps only one selected. Name starts selected
		// to match the filter's default field.
		btnName = new Button(filterComposite, SWT.RADIO);
		btnName.setSelection(true);
		btnName.setText("Name");
		
		btnStartAddr = new Button(filterComposite, SWT.RADIO);
		btnStartAddr.setText("Start Addr");
		
		btnEndAddr = new Button(filterComposite, SWT.RADIO);
		btnEndAddr.setText("End Addr");
		
		filterCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (filter != null) {
					filter.setFilterType(filterCombo.getItem(filterCombo.getSelectionIndex()));
					treeViewer.refresh();
				}
			}
		});
		
		// SWT notifies both the radio being deselected and the one being selected, so this runs
		// twice per click; it reads the actual selections, so both runs give the same field. The
		// field strings must match those tested in itemMatches, and autocomplete is enabled only
		// for Name because it proposes names.
		SelectionAdapter radioListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (filter != null) {
					String field = "Name";
					if (btnStartAddr.getSelection()) {
						field = "StartAddr";
					} else if (btnEndAddr.getSelection()) {
						field = "EndAddr";
					}
					filter.setFilterField(field);
					
					if (autoCompleteAdapter != null) {
						autoCompleteAdapter.setEnabled("Name".equals(field));
					}
					treeViewer.refresh();
				}
			}
		};
		
		btnName.addSelectionListener(radioListener);
		btnStartAddr.addSelectionListener(radioListener);
		btnEndAddr.addSelectionListener(radioListener);
		
		// Keys are passed on to the text while the popup is open, and accepting a proposal
		// replaces the whole text, which fires the modify listener and filters on that name.
		autoCompleteAdapter.setPropagateKeys(true);
		autoCompleteAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}
	
	/**
	 * Only a List input is walked; names from all depths are deduplicated in a HashSet and then
	 * sorted in case-sensitive natural order.
	 */
	private void updateAutoCompleteNames() {
		allNames.clear();
		Object input = treeViewer.getInput();
		if (input == null) {
			return;
		}
		
		Set<String> nameSet = new HashSet<>();
		if (input instanceof List) {
			List<?> roots = (List<?>) input;
			for (Object root : roots) {
				if (root instanceof ElfSymbolItem) {
					collectNames((ElfSymbolItem) root, nameSet);
				}
			}
		}
		
		allNames.addAll(nameSet);
		Collections.sort(allNames);
	}
	
	/**
	 * Depth-first recursion; empty or null names are skipped but their children are still visited.
	 */
	private void collectNames(ElfSymbolItem item, Set<String> nameSet) {
		if (item.getName() != null && !item.getName().isEmpty()) {
			nameSet.add(item.getName());
		}
		for (ElfSymbolItem child : item.getChildren()) {
			collectNames(child, nameSet);
		}
	}
	
	/**
	 * The filter lowercases the text itself, so it is passed as typed.
	 */
	private void applyFilter(String text) {
		if (filter != null) {
			filter.setFilterText(text);
			treeViewer.refresh();
		}
	}

	/**
	 * Clearing filterText fires its modify listener, which also resets the filter text to "" and
	 * refreshes.
	 */
	public void clearView() {
		treeViewer.setInput(new Object[0]);
		currentElfFile = null;
		currentDisplayName = "";
		setPartName(PART_NAME_BASE);
		if (action != null) {
			action.updateElfInfo("");
		}
		if (filterText != null && !filterText.isDisposed()) {
			filterText.setText("");
		}
		allNames.clear();
	}
	
	public Display getDisplay() {
		return treeViewer.getControl().getDisplay();
	}

	public Shell getShell() {
		return getViewSite().getShell();
	}
	
	/**
	 * With multi-selection only the first selected element counts, and a non-item selection yields
	 * null.
	 */
	public ElfSymbolItem getSelectedLine() {
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		if (selection != null && !selection.isEmpty()) {
			Object obj = selection.getFirstElement();
			if (obj instanceof ElfSymbolItem) {
				return (ElfSymbolItem) obj;
			}
		}
		return null;
	}
	
	public boolean hasSelectedLine() {
		return getSelectedLine() != null;
	}
	
	public String getSelectedLineName() {
		ElfSymbolItem item = getSelectedLine();
		return item != null ? item.getName() : null;
	}
	
	public void loadElfFile(File elfFile) {
		loadElfFile(elfFile, null);
	}

	/**
	 * The view is cleared first, so a failed or cancelled load leaves it empty instead of showing
	 * the previous file. Progress adds up to 100 (50 parse, 30 tree build, 20 UI update); cancel
	 * is checked only between steps, not during parsing. run(true, true, …) forks the work, so
	 * widget changes go through asyncExec and may run after the dialog closes.
	 */
	public void loadElfFile(File elfFile, String projectName) {
		clearView();
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				try {
					monitor.beginTask("Processing ELF file...", 100);

					monitor.subTask("Parsing ELF DWARF...");
					LiveTypeIndex index = LiveTypeIndex.fromElf(elfFile.getAbsolutePath());
					monitor.worked(50);

					if (monitor.isCanceled()) return;

					ElfSymbolTreeBuilder treeBuilder = new ElfSymbolTreeBuilder(index);
					List<ElfSymbolItem> items = treeBuilder.build();
					monitor.worked(30);

					if (monitor.isCanceled()) return;

					monitor.subTask("Updating view...");
					// currentElfFile is set only here, so hasUsefulElf stays false until this UI
					// step has run.
					Display.getDefault().asyncExec(() -> {
						treeViewer.setInput(items);
						currentElfFile = elfFile;
						updateAutoCompleteNames();
						updatePartName(projectName, elfFile);
					});
					monitor.worked(20);

					monitor.done();
				} catch (Exception e) {
					// Errors from parsing or building are shown on the UI thread; the outer catch
					// handles failures reported by the dialog's run call.
					Display.getDefault().asyncExec(() -> {
						MessageDialog.openError(getShell(), "Error", "Failed to load ELF file: " + e.getMessage());
					});
				}
			}
		};

		try {
			new ProgressMonitorDialog(getShell()).run(true, true, runnable);
		} catch (Exception ex) {
			MessageDialog.openError(getShell(), "Error", "Failed to load ELF file: " + ex.getMessage());
		}
	}
	
	/**
	 * Also false when the loaded file has since been deleted from disk.
	 */
	public boolean hasUsefulElf() {
		if (currentElfFile != null && currentElfFile.exists())
			return true;
		return false;
	}
	
	private void updatePartName(String projectName, File elfFile) {
		String targetName = resolveProjectName(projectName, elfFile);
		currentDisplayName = targetName;
		setPartName(PART_NAME_BASE);
		if (action != null)
			action.updateElfInfo(targetName);
	}

	/**
	 * Precedence: an explicit non-empty name, then the workspace project containing the file, then
	 * the file name. E.g. an ELF inside workspace project "proj" yields "proj", one outside the
	 * workspace yields "app.elf"; any exception from the workspace lookup falls through to the
	 * file name.
	 */
	private String resolveProjectName(String projectName, File elfFile) {
		if (projectName != null && !projectName.isEmpty()) {
			return projectName;
		}
		try {
			IPath path = new Path(elfFile.getAbsolutePath());
			IFile file = 
				ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
			if (file != null && file.getProject() != null) {
				return file.getProject().getName();
			}
		} catch (Exception e) {
		}
		return elfFile.getName();
	}

	/**
	 * Replace is button 0 and the default; any other result, including closing the dialog,
	 * cancels. The old file is deleted first so the later exists-and-non-empty check reflects only
	 * this export.
	 */
	public void createMapFile(File mapFile) {
		if (mapFile.exists()) {
			MessageDialog dialog = new MessageDialog(getShell(), "File Already Exists", null,
					mapFile.getAbsolutePath(), MessageDialog.QUESTION, new String[] { "Replace", "Cancel" }, 0);
			int res = dialog.open();
			if (res != 0) {
				return;
			}
			mapFile.delete();
		}
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				try {
					monitor.beginTask("Export ALL...", 100);
					monitor.worked(10);

					monitor.subTask("Parsing ELF DWARF...");
					// Needs a loaded ELF (see hasUsefulElf). The file is parsed again here rather
					// than taken from the displayed tree.
					LiveTypeIndex index = LiveTypeIndex.fromElf(currentElfFile.getAbsolutePath());
					
					ElfMapExporter exporter = new ElfMapExporter(index);
					exporter.export(mapFile);

					// An export that creates no file or an empty one is reported as a failure, and
					// the monitor is left unfinished.
					if (!mapFile.exists() || mapFile.length() == 0) {
						Display.getDefault().asyncExec(() -> {
							MessageDialog.openError(getShell(), "Error", "Failed to export all.");
						});
						return;
					}
					monitor.worked(90);

					monitor.done();
				} catch (Exception e) {
					Display.getDefault().asyncExec(() -> {
						MessageDialog.openError(getShell(), "Error", "Failed to export all: " + e.getMessage());
					});
				}
			}
		};

		try {
			new ProgressMonitorDialog(getShell()).run(true, true, runnable);
		} catch (Exception ex) {
			MessageDialog.openError(getShell(), "Error", "Failed to export all: " + ex.getMessage());
		}
	}
	
	/**
	 * The dialog pre-checks the columns whose width is above 0; on OK, the checked names decide
	 * visibility for all columns.
	 */
	public void showConfigureColumnsDialog() {
		ListSelectionDialog dialog = new ListSelectionDialog(treeViewer.getTree().getShell(), 
				columnNames, new ColumnContentProvider(), new ColumnLabelProvider(), "Select Columns to Display");
		
		List<String> visibleColumns = getVisibleColumns();
		dialog.setInitialElementSelections(visibleColumns);
		
		dialog.setTitle("Configure Columns");
		
		if (dialog.open() == IDialogConstants.OK_ID) {
			Object[] result = dialog.getResult();
			String[] selectedColumns = new String[result.length];
			System.arraycopy(result, 0, selectedColumns, 0, result.length);
			setVisibleColumns(selectedColumns);
		}
	}
	
	/**
	 * Ignores the input and always lists the column names.
	 */
	private class ColumnContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			return columnNames;
		}
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}
	
	private class ColumnLabelProvider extends LabelProvider {
		public String getText(Object element) {
			return (String) element;
		}
	}
	
	/**
	 * A column counts as visible purely by having width greater than 0.
	 */
	private List<String> getVisibleColumns() {
		List<String> visible = new ArrayList<>();
		for (int i = 0; i < columnNames.length; i++) {
			if (allColumns[i].getWidth() > 0) {
				visible.add(columnNames[i]);
			}
		}
		return visible;
	}
	
	/**
	 * Names are matched by string equality against columnNames, so unchecked columns are hidden.
	 */
	private void setVisibleColumns(String[] columnIds) {
		List<String> visibleNames = Arrays.asList(columnIds);
		for (int i = 0; i < columnNames.length; i++) {
			boolean visible = visibleNames.contains(columnNames[i]);
			setColumnVisible(visible, allColumns[i]);
		}
	}
	
	/**
	 * Acts only on a change, so an already visible column keeps the width the user gave it. A
	 * reopened column is packed to its content plus 24 pixels, e.g. a pack result of 76 becomes
	 * 100.
	 */
	private void setColumnVisible(boolean visible, TreeColumn column) {
		boolean isVisible = column.getWidth() > 0;
		if (isVisible != visible) {
			if (visible) {
				column.setResizable(true);
				column.pack();
				column.setWidth(column.getWidth() + 24);
			} else {
				column.setWidth(0);
				column.setResizable(false);
			}
		}
	}
	
	/**
	 * Filters only top-level rows: any child of an ElfSymbolItem always passes, so a matching
	 * symbol shows with all its members, and members are never matched on their own.
	 */
	private class ElfSymbolFilter extends ViewerFilter {
		private String filterText = "";
		private String filterType = "All";
		private String filterField = "Name";
		
		/**
		 * Lowercased once here so itemMatches compares lowercased fields against it.
		 */
		public void setFilterText(String filterText) {
			this.filterText = filterText == null ? "" : filterText.toLowerCase();
		}
		
		public void setFilterType(String filterType) {
			this.filterType = filterType == null ? "All" : filterType;
		}
		
		public void setFilterField(String filterField) {
			this.filterField = filterField == null ? "Name" : filterField;
		}
		
		/**
		 * "Variable" keeps everything that is not FUNCTION, including items with no structure
		 * type; "Function" keeps only FUNCTION; any other type string acts like "All". The text
		 * test runs only after the type test passes.
		 */
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (!(element instanceof ElfSymbolItem)) {
				return false;
			}
			
			ElfSymbolItem item = (ElfSymbolItem) element;
			
			if (parentElement instanceof ElfSymbolItem) {
				return true;
			}
			
			if (!"All".equals(filterType)) {
				StructureType structureType = item.getStructureType();
				if ("Variable".equals(filterType)) {
					if (structureType == StructureType.FUNCTION) {
						return false;
					}
				} else if ("Function".equals(filterType)) {
					if (structureType != StructureType.FUNCTION) {
						return false;
					}
				}
			}
			
			if (filterText.isEmpty()) {
				return true;
			}
			
			return itemMatches(item);
		}
		
		/**
		 * Case-insensitive substring test on the chosen field; e.g. with StartAddr, text "2000"
		 * keeps any row whose address string contains "2000" anywhere. An unrecognised field
		 * matches nothing, so non-empty text then hides every top-level row.
		 */
		private boolean itemMatches(ElfSymbolItem item) {
			boolean matches = false;
			
			if ("Name".equals(filterField)) {
				String name = item.getName();
				matches = name != null && name.toLowerCase().contains(filterText);
			} else if ("StartAddr".equals(filterField)) {
				String address = item.getAddress();
				matches = address != null && address.toLowerCase().contains(filterText);
			} else if ("EndAddr".equals(filterField)) {
				String endAddress = item.getEndAddress();
				matches = endAddress != null && endAddress.toLowerCase().contains(filterText);
			}
			
			return matches;
		}
	}
}
