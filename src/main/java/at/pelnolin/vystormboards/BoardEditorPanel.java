/*
 * Presents a board editing session as a tabbed panel and turns panel callbacks into calls on
 * BoardEditor, which holds the draft and performs the edits. register installs the spec, render
 * snapshots the session's draft into an Overview, panel lays that snapshot out as widgets, and
 * every widget callback goes through run with an operation string. The selected page, selected
 * element and active tab are kept per player in three maps, stored as strings and clamped on each
 * render, so stale or missing entries fall back to valid indexes.
 */
package at.pelnolin.vystormboards;

import Vystorm.vystorm_core.panel.Panel;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelContext;
import Vystorm.vystorm_core.panel.PanelOpenResult;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Panels;
import Vystorm.vystorm_core.panel.PanelsInterface;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.panel.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Panel layer for the editor; BoardEditor remains the draft/build authority. */
final class BoardEditorPanel implements BoardEditor.PanelView {
    static final String NAME = "editor";
    private final BoardsPlugin plugin;
    private final BoardEditor editor;
    private final Panels panels;
    /**
     * Values are decimal index strings as delivered by panel callbacks; after the draft shrinks an
     * entry may point past the end until render clamps it.
     */
    private final Map<UUID,String> selectedPages = new HashMap<>();
    private final Map<UUID,String> selectedElements = new HashMap<>();
    private final Map<UUID,String> tabs = new HashMap<>();
    private BoardEditorPanel(BoardsPlugin plugin, BoardEditor editor, Panels panels) {
        this.plugin=plugin; this.editor=editor; this.panels=panels;
    }
    /**
     * Access needs an enabled plugin and a live editor session. When the panel can't be shown, the
     * fallback opens the chest editor: from the elements tab with the selected page clamped to
     * 0..31 (a missing entry gives 0), otherwise with -1.
     */
    static BoardEditorPanel register(BoardsPlugin plugin, PanelsInterface panelsPart,
                                     BoardEditor editor) {
        Panels panels=panelsPart.of(plugin.owner());
        BoardEditorPanel panel=new BoardEditorPanel(plugin,editor,panels);
        panels.register(NAME,PanelSpec.builder(plugin.lang().ref("editor.title"))
                .dialogFallback(true)
                .access(player -> plugin.isEnabled()&&editor.session(player)!=null)
                .render(panel::render)
                .fallback(player->editor.openChest(player,
                        "elements".equals(panel.tabs.get(player.getUniqueId()))?
                        index(panel.selectedPages.get(player.getUniqueId()),32):-1))
                .build());
        return panel;
    }
    /**
     * A non-negative page selects it, clears the element selection and opens the elements tab; a
     * negative page opens the pages tab and keeps the old selection. False means no session or
     * nothing was opened.
     */
    @Override public boolean open(Player player,int page) {
        if (editor.session(player)==null) return false;
        if (page>=0) { selectedPages.put(player.getUniqueId(),Integer.toString(page));
            selectedElements.remove(player.getUniqueId()); }
        tabs.put(player.getUniqueId(),page<0?"pages":"elements");
        return panels.open(player,NAME)!= PanelOpenResult.NONE;
    }
    /**
     * Per-player entries stay in the maps until this runs or close clears them all.
     */
    @Override public void forget(UUID id){selectedPages.remove(id);selectedElements.remove(id);tabs.remove(id);}
    @Override public void close(){
        for(Player player:Bukkit.getOnlinePlayers()) panels.close(player,NAME);
        panels.unregister(NAME); selectedPages.clear(); selectedElements.clear(); tabs.clear();
    }

    /**
     * Rebuilds the view from the live draft each time. An element's type defaults to text and its
     * content comes from its text field, else its file field, else empty. The revision is captured
     * so run can refuse actions from an outdated view.
     */
    Panel render(PanelContext ctx) {
        BoardEditor.Session session=editor.session(ctx.player());
        if (session==null) return Panel.page(ctx.text("editor.title"))
                .child(Ui.text(ctx.text("editor.unavailable")).id("unavailable"));
        BoardDraft draft=session.draft(); List<Page> pages=new ArrayList<>();
        for(int i=0;i<draft.count();i++){ List<Element> elements=draft.elements(i).stream()
                .map(e->new Element(Objects.toString(e.getOrDefault("type","text")),
                        Objects.toString(e.getOrDefault("text",e.getOrDefault("file",""))))).toList();
            pages.add(new Page(elements)); }
        UUID id=ctx.player().getUniqueId();
        int page=index(selectedPages.get(id),pages.size());
        int element=index(selectedElements.get(id),pages.get(page).elements().size());
        return panel(ctx,new Overview(draft.name,List.copyOf(pages),draft.interval(),page,element,
                        tabs.getOrDefault(id,"pages"),session,session.revision()),this::run);
    }
    /**
     * Clamps a stored index into 0..size-1, giving 0 for null or non-numeric keys and for size 0.
     * Example: key 7 with size 3 gives 2, key -4 gives 0.
     */
    static int index(String key,int size){try{return Math.clamp(Integer.parseInt(key),0,Math.max(0,size-1));}
        catch(NumberFormatException invalid){return 0;}}

    /**
     * The revision check runs first, so a click on a panel rendered before the draft changed can't
     * edit the wrong page or element. Selection and tab operations only touch the local maps; area
     * presets, position, fixed, new-board and save/preview/discard close the panel and continue
     * afterwards; the rest goes to editor.change. Only paths that stay open reach the final
     * refresh.
     */
    Result run(PanelAction action,Overview view,String operation,Object value) {
        Player player=action.player();
        if(!editor.current(player,view.session(),view.revision()))
            return Result.error(plugin.lang().ref("editor.unavailable"));
        UUID id=player.getUniqueId();
        switch(operation){
            case "select-page":
                // Checked against the live draft, not the snapshot, so a page removed since render
                // is rejected.
                if(!validIndex(value,view.session().draft().count())) return invalid();
                selectedPages.put(id,value.toString()); selectedElements.remove(id); break;
            case "select-element":
                if(!validIndex(value,view.session().draft().elements(view.page()).size())) return invalid();
                selectedElements.put(id,value.toString()); break;
            case "tab":
                if(!List.of("pages","elements","areas","fixed").contains(value)) return invalid();
                tabs.put(id,value.toString()); break;
            // This callback runs after the panel closes, so currency is checked again before the
            // area is placed.
            case "vote","guestbook","navigate": action.closeAndThen(next->{
                if(editor.current(next,view.session(),view.revision()))
                    editor.area(next,view.session(),view.page(),operation);}); return Result.ok();
            case "position": action.closeAndThen(next->{
                if(editor.current(next,view.session(),view.revision()))
                    editor.moveText(next,view.session(),view.page(),view.element());}); return Result.ok();
            case "fixed": action.closeAndThen(next->{
                if(editor.current(next,view.session(),view.revision())) editor.openChest(next,-2);});
                return Result.ok();
            case "new-board": action.closeAndThen(plugin::openNewBoard); return Result.ok();
            case "save","preview","discard": action.closeAndThen(next->editor.handoff(next,view.session(),
                    view.revision(),operation,view.page())); return Result.ok();
            default:
                // Handles duplicate, add-page, remove-page, earlier, later, interval, text,
                // remove-element and add-text; a refused add-text gets its own message.
                if(!editor.change(player,view.session(),view.revision(),operation,view.page(),
                        view.element(),value)) return operation.equals("add-text")?
                        Result.error(plugin.lang().ref("editor-no-row")):invalid();
                // The selection follows the moved page: moving page 2 earlier stores 1. Render
                // clamps it, so no bounds check is needed here.
                if(operation.equals("earlier")||operation.equals("later"))
                    selectedPages.put(id,Integer.toString(view.page()+
                            (operation.equals("earlier")?-1:1)));
                if(operation.equals("remove-page")) selectedElements.remove(id);
                // Selects the appended element using the live count after the change: 3 elements
                // before adding gives count 4 and stores index 3.
                if(operation.equals("add-text")) selectedElements.put(id,
                        Integer.toString(view.session().draft().elements(view.page()).size()-1));
        }
        action.refresh(); return Result.ok();
    }
    private Result invalid(){return Result.error(plugin.lang().ref("editor.invalid"));}
    /**
     * Null becomes the string "null", fails to parse and yields false.
     */
    private static boolean validIndex(Object value,int size){
        try{int i=Integer.parseInt(Objects.toString(value));return i>=0&&i<size;}
        catch(NumberFormatException invalid){return false;}
    }

    /**
     * Builds widgets from the snapshot only; each callback passes this same view, so run sees the
     * page, element and revision that were on screen. Buttons are disabled at 32 pages (duplicate,
     * add-page), at the first or last page (earlier, later) and with a single page (remove-page).
     */
    static Panel panel(PanelContext ctx,Overview view,Actions actions){
        Panel panel=Panel.page(ctx.text("editor.title")).subtitle(view.board())
                .icon(Ui.item(Material.PAINTING)).size(Panel.Size.LARGE);
        var pages=Ui.list("pages").selected(Integer.toString(view.page())).grow(2)
                .onSelect((a,v)->actions.run(a,view,"select-page",v));
        for(int i=0;i<view.pages().size();i++)
            pages.item(Ui.listItem(Integer.toString(i),ctx.text("editor.page",
                    "page", i+1)).subtitle(ctx.text("editor.elements",
                    "count",view.pages().get(i).elements().size()))
                    .icon(Ui.item(Material.PAPER)));
        Page page=view.pages().get(view.page());
        var details=Ui.col().grow(3).children(
                Ui.heading(ctx.text("editor.page","page",view.page()+1)),
                Ui.badge(ctx.text("editor.elements","count",page.elements().size())),
                Ui.kv().row(ctx.text("panel.pages"),view.pages().size()),
                button(ctx,view,actions,"edit-page","panel.edit-page",Material.WRITABLE_BOOK,
                        "tab","elements").primary(),
                Ui.row().wrap().children(
                        button(ctx,view,actions,"duplicate","editor.duplicate",Material.PAPER)
                                .disabled(view.pages().size()>=32),
                        button(ctx,view,actions,"earlier","editor.earlier",Material.ARROW)
                                .disabled(view.page()==0),
                        button(ctx,view,actions,"later","editor.later",Material.ARROW)
                                .disabled(view.page()==view.pages().size()-1)),
                button(ctx,view,actions,"remove-page","editor.remove-page",Material.BARRIER)
                        .danger().disabled(view.pages().size()<=1)
                        .confirm(ctx.text("editor.remove-page"),ctx.text("panel.remove-page-confirm")));
        var overview=Ui.col().children(Ui.row().children(pages,details),
                button(ctx,view,actions,"add-page","editor.add-page",Material.WRITABLE_BOOK).disabled(view.pages().size()>=32),
                Ui.number("interval",ctx.text("editor.interval-prompt"))
                        .range(1,3600,1).value(view.interval()).decimals(0)
                        .onChange((a,v)->actions.run(a,view,"interval",v)));
        var elements=Ui.list("elements").grow(2).empty(ctx.text("panel.empty"))
                .onSelect((a,v)->actions.run(a,view,"select-element",v));
        for(int i=0;i<page.elements().size();i++){Element e=page.elements().get(i);
            elements.item(Ui.listItem(Integer.toString(i),ctx.text("panel.element",
                    "number",i+1)).subtitle(e.content()).icon(Ui.item(
                            e.editable()?Material.NAME_TAG:Material.PAINTING)));}
        var elementDetails=Ui.col().grow(3);
        // The clamp in render keeps view.element in range whenever the page has elements.
        if(!page.elements().isEmpty()){elements.selected(Integer.toString(view.element()));
            Element e=page.elements().get(view.element());String type=e.type().toLowerCase(Locale.ROOT);
            // Unknown types share the panel.type-other label key.
            if(!List.of("text","image","rect","head","progress","bar","top","leaderboard").contains(type)) type="other";
            elementDetails.child(Ui.kv().row(ctx.text("panel.type"),ctx.text("panel.type-"+type)));
            if(e.editable()) elementDetails.child(Ui.input("text",ctx.text("editor.text-prompt"))
                    .value(e.content()).maxLength(240).submitOnEnter()
                    .onChange((a,v)->actions.run(a,view,"text",v)));
            else elementDetails.child(Ui.text(e.content()));
            if(e.editable()) elementDetails.child(button(ctx,view,actions,"position",
                    "editor-position",Material.COMPASS));
            elementDetails.child(button(ctx,view,actions,"remove-element","panel.remove-element",
                    Material.BARRIER).danger().confirm(ctx.text("panel.remove-element"),
                    ctx.text("panel.remove-element-confirm")));}
        else elementDetails.child(Ui.text(ctx.text("panel.empty")));
        var editing=Ui.col().children(Ui.heading(ctx.text("editor.page",
                "page",view.page()+1)),
                Ui.row().children(elements,elementDetails),
                Ui.input("add-text",ctx.text("editor.add-text")).value("").maxLength(240)
                        .submitOnEnter().disabled(page.elements().size()>=45)
                        .onChange((a,v)->actions.run(a,view,"add-text",v)));
        // Reuses select-page, so the areas and pages tabs share one selection.
        var areaPages=Ui.list("area-pages").selected(Integer.toString(view.page()))
                .onSelect((a,v)->actions.run(a,view,"select-page",v));
        for(int i=0;i<view.pages().size();i++)
            areaPages.item(Ui.listItem(Integer.toString(i),ctx.text("editor.page",
                    "page",i+1)));
        var presets=Ui.col().child(Ui.text(ctx.text("qol.preview-hint")));
        for(String preset:List.of("vote","guestbook","navigate"))
            presets.child(button(ctx,view,actions,preset,"qol."+preset,Material.STONE_BUTTON));
        // Edit page and back don't have their own operations: they send tab with elements or
        // pages, and the fixed tab's button sends fixed with an empty value.
        return panel.child(Ui.tabs("editor-tabs").select(view.tab())
                .tab("pages",ctx.text("panel.pages"),overview)
                .tab("elements",ctx.text("panel.edit-page"),editing)
                .tab("areas",ctx.text("qol.areas"),Ui.row().children(areaPages,presets))
                .tab("fixed",ctx.text("editor-fixed"),
                        button(ctx,view,actions,"edit-fixed","editor-fixed",
                                Material.PAINTING,"fixed",""))
                .onTab((a,v)->actions.run(a,view,"tab",v)))
                .footer(button(ctx,view,actions,"back","editor.back",Material.ARROW,"tab","pages").ghost(),
                        button(ctx,view,actions,"preview","editor.preview",
                                Material.FILLED_MAP).ghost(),
                        button(ctx,view,actions,"save","editor.save",Material.EMERALD).primary()
                                .confirm(ctx.text("editor.save"),ctx.text("editor.confirm")),
                        button(ctx,view,actions,"discard","editor.discard",Material.BARRIER).danger()
                                .confirm(ctx.text("editor.discard"),
                                        ctx.text("panel.discard-confirm")),
                        button(ctx,view,actions,"new-board","new-board.title",
                                Material.ITEM_FRAME).ghost());
    }
    private static Ui.Button button(PanelContext ctx,Overview view,Actions actions,String id,
                                    String key,Material icon){return button(ctx,view,actions,id,key,icon,id,null);}
    private static Ui.Button button(PanelContext ctx,Overview view,Actions actions,String id,
                                    String key,Material icon,String op,Object value){
        return Ui.button(id).label(ctx.text(key)).icon(Ui.item(icon))
                .onClick(a->actions.run(a,view,op,value));
    }
    /**
     * Snapshot taken at render; session and revision identify the draft state the widgets were
     * built from.
     */
    record Overview(String board,List<Page> pages,int interval,int page,int element,String tab,
                    BoardEditor.Session session,long revision){}
    record Page(List<Element> elements){}
    record Element(String type,String content){boolean editable(){return "text".equalsIgnoreCase(type);}}
    interface Actions{Result run(PanelAction action,Overview view,String operation,Object value);}
}
