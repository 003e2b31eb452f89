/*
 * Builds the ELF symbol view's eight actions once, then puts five of them after a disabled label
 * action on the view's toolbar and attaches a tree context menu that is rebuilt each time it
 * opens. Every action works through the shared view: it reads the selected symbol, loads an ELF
 * file into the view, clears it, exports it or opens its column dialog. Refresh looks at the
 * Project Explorer selection and uses a selected .elf file directly, or else the build artifact of
 * the owning C/C++ project's active configuration. create() must run before updateElfInfo, because
 * the label action is only assigned while the toolbar is built.
 */
package com.gs.elftools.view.components;

import com.gs.elftools.view.ElfToolsView;
import com.gs.elftools.view.model.ElfSymbolItem;
import com.gs.live.api.LiveViewSender;

import java.io.File;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IPath;
import org.eclipse.embedcdt.debug.gdbjtag.core.DebugUtils;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Builds the actions of the ELF symbol view and places them on its toolbar and its tree's context
 * menu. The Copy Name action is enabled after a load and disabled on Clear; Clear is enabled after
 * a load.
 */
public class ElfToolsActions
{
    /**
     * Shared target of every action; the actions hold no symbol data of their own and ask the view
     * for the selection, loading, clearing and export.
     */
    private ElfToolsView view;

    private Action refreshAction;
    private Action importAction;
    private Action removeAction;
    private Action configureColumnsAction;
    private Action copyNameAction;
    private Action copyFullExpressionAction;
    private Action sendToLiveAction;
    private Action exportAllAction;

    // Toolbar: a non-clickable label to show current ELF file name, followed
    // by the action buttons.
    private static final String ELF_INFO_PLACEHOLDER = "                  "; // empty placeholder when no ELF selected
    /**
     * Null until createToolBar runs, so updateElfInfo needs create() to have been called first.
     */
    private Action elfInfoAction; // used only as a visual label (disabled action)
    /**
     * Last text passed to updateElfInfo, with null turned into the empty string.
     */
    private String elfInfoText = "";

    public ElfToolsActions(ElfToolsView view)
    {
        this.view = view;
    }

    /**
     * The actions must exist before the toolbar and menu are built, since both add these fields
     * directly.
     */
    public void create()
    {
        createAction();
        createToolBar();
        createMenu();
    }

    private void createAction()
    {
        copyNameAction = createNameCopyAction();
        copyFullExpressionAction = createCopyFullExpressionAction();
        sendToLiveAction = createSendToLiveAction();
        refreshAction = createRefreshAction();
        importAction = createImportAction();
        removeAction = createRemoveAction();
        exportAllAction = createExportAllAction();
        configureColumnsAction = createConfigureColumnsAction();
    }

    private void createToolBar()
    {
        IToolBarManager toolBarManager = this.view.getViewSite()
                .getActionBars().getToolBarManager();

        // create a visual label-only action to show ELF file name (disabled so it
        // cannot be activated)
        elfInfoAction = new Action()
        {
        };
        elfInfoAction.setEnabled(false);
        elfInfoAction.setText(ELF_INFO_PLACEHOLDER);
        toolBarManager.add(elfInfoAction);

        toolBarManager.add(refreshAction);
        toolBarManager.add(importAction);
        toolBarManager.add(removeAction);
        toolBarManager.add(exportAllAction);
        toolBarManager.add(configureColumnsAction);
    }

    /**
     * Null or empty text puts back the blank placeholder, so the label keeps a fixed width and
     * never collapses; any other text is shown as given.
     */
    public void updateElfInfo(String text)
    {
        this.elfInfoText = text == null ? "" : text;
        elfInfoAction.setText(this.elfInfoText.isEmpty() ? ELF_INFO_PLACEHOLDER : this.elfInfoText);
        // Forces the toolbar to refresh its items so the new label text and width are shown at
        // once.
        view.getViewSite().getActionBars().getToolBarManager().update(true);
    }

    private void createMenu()
    {
        String COMMAND_PREFIX = "#";
        MenuManager menuManager = new MenuManager(COMMAND_PREFIX + "PopupMenu");
        // The menu is emptied before every showing, so the listener below refills it each time and
        // the items always match the current selection.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener()
        {
            public void menuAboutToShow(IMenuManager manager)
            {
                // The three symbol actions are offered only when a tree line is selected; the file
                // actions after the separator are always offered.
                if (view.hasSelectedLine())
                {
                    manager.add(copyNameAction);
                    // enable/disable full-expression action based on selection
                    ElfSymbolItem sel_sym = view.getSelectedLine();
                    // Both expression actions are enabled only when a symbol is selected and it
                    // has a full expression; a symbol whose expression is null shows them greyed
                    // out.
                    boolean hasExpr = (sel_sym != null) && (sel_sym.getFullExpression() != null);
                    copyFullExpressionAction.setEnabled(hasExpr);
                    sendToLiveAction.setEnabled(hasExpr);
                    manager.add(copyFullExpressionAction);
                    manager.add(sendToLiveAction);
                }
                manager.add(new Separator());
                manager.add(importAction);
                manager.add(refreshAction);
                manager.add(removeAction);
                manager.add(exportAllAction);
            }
        });
        // The menu belongs to the tree control, so it opens only on right-click inside the tree.
        Menu menu = menuManager.createContextMenu(view.treeViewer.getControl());
        view.treeViewer.getControl().setMenu(menu);
        // Registering the menu with the site lets other contributions extend it under the view's
        // id.
        view.getSite().registerContextMenu(menuManager, view.treeViewer);
    }

    private Action createNameCopyAction()
    {
        Action r_action = new Action("Copy Name")
        {
            public void run()
            {
                // A new clipboard is opened for each copy and disposed straight after, so no
                // clipboard stays open between runs.
                String str = view.getSelectedLineName();
                Clipboard cb = new Clipboard(view.getDisplay());
                cb.setContents(new Object[]
                { str },
                        new Transfer[]
                        { TextTransfer.getInstance() });
                cb.dispose();
            }
        };
        return r_action;
    }

    private Action createCopyFullExpressionAction()
    {
        Action r_action = new Action("Copy Full Expression")
        {
            public void run()
            {
                ElfSymbolItem sel_sym = view.getSelectedLine();
                // Returns quietly when nothing is selected or the symbol has no full expression,
                // because run can be called without the menu's enable check.
                String expr = (sel_sym == null) ? null : sel_sym.getFullExpression();
                if (expr == null)
                {
                    return;
                }
                Clipboard cb = new Clipboard(view.getDisplay());
                cb.setContents(new Object[]
                { expr },
                        new Transfer[]
                        { TextTransfer.getInstance() });
                cb.dispose();
            }
        };
        return r_action;
    }

    private Action createSendToLiveAction()
    {
        Action r_action = new Action("Send to Live View")
        {
            public void run()
            {
                ElfSymbolItem sel_sym = view.getSelectedLine();
                String expr = (sel_sym == null) ? null : sel_sym.getFullExpression();
                if (expr == null)
                {
                    return;
                }
                // send to Live view
                LiveViewSender.sendToLive(view.getShell(), expr);
            }
        };
        return r_action;
    }

    private Action createRefreshAction()
    {
        Action r_action = new Action("Refresh")
        {
            // Template resolved against the active build configuration; for example ProjDirPath
            // /work/app, ConfigName Debug and BuildArtifactFileBaseName app give
            // /work/app/Debug/app.elf.
            final String absElfFilePath = "${ProjDirPath}/${ConfigName}/${BuildArtifactFileBaseName}.elf";

            public void run()
            {
                // Both stay null unless a directly selected ELF file is found; the check at the
                // end then decides between loading and the prompt.
                File elffile = null;
                String projectName = null;

                // First attempt: try to find selected project / ELF via ProjectExplorer
                IWorkbenchWindow window = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow();
                if (window != null)
                {
                    ISelectionService selectionService = window.getSelectionService();
                    // Reads the Project Explorer's selection by part id rather than the active
                    // part's, so it still works while this view has the focus.
                    ISelection selection = selectionService.getSelection("org.eclipse.ui.navigator.ProjectExplorer");
                    if (selection instanceof IStructuredSelection)
                    {
                        IStructuredSelection structured = (IStructuredSelection) selection;
                        if (!structured.isEmpty())
                        {
                            Object element = structured.getFirstElement();
                            // Use native Eclipse adapter to get IResource
                            IResource resource = Adapters.adapt(element, IResource.class);
                            if (resource != null)
                            {

                                IPath location = resource.getLocation();
                                if (location != null)
                                {
                                    File selectedFile = resource.getLocation().toFile();

                                    // Only an existing regular file whose name ends in .elf in any
                                    // case is taken directly; for example App.ELF is accepted, a
                                    // folder or source file is not.
                                    if (selectedFile.isFile() && selectedFile.exists() && selectedFile.getName().toLowerCase().endsWith(".elf"))
                                    {
                                        // directly provide ELF file
                                        elffile = selectedFile;
                                        projectName = resource.getProject().getName();

                                    }
                                }

                                // A selection that is not an ELF file falls back to the build
                                // artifact of the project that contains it.
                                if (elffile == null)
                                {
                                    // Only operate if the selected IResource belongs to a C/C++ project
                                    IProject project = resource.getProject();
                                    ICProjectDescription prjDesc = CoreModel.getDefault().getProjectDescription(project);

                                    // A null description means the project has no C/C++ settings;
                                    // the code then drops through to the prompt at the end.
                                    if (prjDesc != null)
                                    {
                                        ICConfigurationDescription activeconfdesc = prjDesc.getActiveConfiguration();
                                        if (activeconfdesc != null)
                                        {
                                            String elffileStr = DebugUtils.resolveAll(absElfFilePath, activeconfdesc);
                                            elffile = new File(elffileStr);

                                            // When the artifact is missing this branch shows its
                                            // own message and returns, so the general prompt is
                                            // not shown as well.
                                            if (elffile != null && elffile.exists())
                                            {

                                                // Loads the artifact under its project's name and
                                                // enables Copy Name and Clear, the same steps as a
                                                // direct load.
                                                view.loadElfFile(elffile, project.getName());
                                                copyNameAction.setEnabled(true);
                                                removeAction.setEnabled(true);
                                                return; // done
                                            }
                                            else
                                            {
                                                MessageDialog.openInformation(view.getShell(), "No Selection", "Cannot find ELF file for the selected C/C++ project in the Project Explorer.");
                                                return; // done
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Load a directly selected ELF file, otherwise ask the user to select one
                if (elffile != null && elffile.exists())
                {
                    // Reached with a file only when a .elf resource was selected directly;
                    // projectName was set together with it.
                    view.loadElfFile(elffile, projectName);
                    copyNameAction.setEnabled(true);
                    removeAction.setEnabled(true);
                }
                else
                {
                    // Shown when nothing usable was selected, including a missing window, an empty
                    // selection or a project that is not C/C++.
                    MessageDialog.openInformation(view.getShell(), "No Selection", "Please select C/C++ project or an ELF file  in the Project Explorer.");
                }
            }
        };
        r_action.setToolTipText("Refresh ELF Symbols");
        r_action.setImageDescriptor(ElfToolsImages.DESC_REFRESH);
        r_action.setDisabledImageDescriptor(ElfToolsImages.DESC_REFRESH_DISABLED);
        // Refresh, Import, Export and Configure Columns start enabled; only Clear starts disabled.
        r_action.setEnabled(true);
        return r_action;
    }

    private Action createImportAction()
    {
        Action r_action = new Action("Import")
        {
            public void run()
            {
                FileDialog dialog = new FileDialog(view.getViewSite().getShell(), SWT.OPEN);
                dialog.setText("Select ELF File");
                dialog.setFilterExtensions(new String[]
                { "*.elf", "*" });
                // Returns null when the dialog is cancelled, so nothing is loaded or enabled in
                // that case.
                String elfFilePath = dialog.open();
                if (elfFilePath != null)
                {
                    File elfFile = new File(elfFilePath);
                    // Uses the single-argument load, so an imported file is loaded without a
                    // project name.
                    view.loadElfFile(elfFile);
                    copyNameAction.setEnabled(true);
                    removeAction.setEnabled(true);
                }
            }
        };
        r_action.setToolTipText("Import ELF File");
        r_action.setImageDescriptor(ElfToolsImages.DESC_IMPORT);
        r_action.setDisabledImageDescriptor(ElfToolsImages.DESC_IMPORT_DISABLED);
        r_action.setEnabled(true);
        return r_action;
    }

    private Action createExportAllAction()
    {
        Action r_action = new Action("Export ALL")
        {
            public void run()
            {
                // Export asks for a target file only when the view reports a usable ELF; otherwise
                // it shows an error.
                if (view.hasUsefulElf())
                {

                    FileDialog dialog = new FileDialog(view.getShell(), SWT.SAVE);
                    dialog.setText("Export ALL");
                    dialog.setFilterExtensions(new String[]
                    { "*.Map", "*" });
                    String elfFilePath = dialog.open();
                    if (elfFilePath != null)
                    {
                        File mapFile = new File(elfFilePath);
                        view.createMapFile(mapFile);
                    }
                }
                else
                {
                    // The error dialog is queued on the display thread and opens after run
                    // returns.
                    Display.getDefault().asyncExec(() -> MessageDialog.openError(view.getShell(), "Error", "Failed to find useful ELF file."));
                }
            }
        };
        r_action.setToolTipText("Export ALL");
        r_action.setImageDescriptor(ElfToolsImages.DESC_EXPORT);
        r_action.setDisabledImageDescriptor(ElfToolsImages.DESC_EXPORT_DISABLED);
        r_action.setEnabled(true);
        return r_action;
    }

    private Action createRemoveAction()
    {
        Action r_action = new Action("Clear")
        {
            public void run()
            {
                // Copy Name is disabled before the view is emptied, so it cannot copy from a
                // cleared tree.
                copyNameAction.setEnabled(false);
                view.clearView();
            }
        };
        r_action.setToolTipText("Clear All Symbols");
        r_action.setImageDescriptor(ElfToolsImages.DESC_REMOVE);
        r_action.setDisabledImageDescriptor(ElfToolsImages.DESC_REMOVE_DISABLED);
        // Clear stays disabled until Refresh or Import loads a file.
        r_action.setEnabled(false);
        return r_action;
    }

    private Action createConfigureColumnsAction()
    {
        Action r_action = new Action("Configure Columns")
        {
            public void run()
            {
                view.showConfigureColumnsDialog();
            }
        };
        r_action.setToolTipText("Configure Columns");
        r_action.setImageDescriptor(ElfToolsImages.DESC_COLUMNS);
        r_action.setDisabledImageDescriptor(ElfToolsImages.DESC_COLUMNS_DISABLED);
        r_action.setEnabled(true);
        return r_action;
    }
}
