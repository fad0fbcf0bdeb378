package com.lorvivan.roleplayerpages;

import android.os.Handler;

// Aggiorna una pagina e, se richiesto, ne avvia la pulsazione al termine
class PageDelayTask implements Runnable {

    final DragDropPages.Page page;
    final int index;
    final boolean animate;
    final DragDropPages dragDrop;

    PageDelayTask(DragDropPages dragDrop, DragDropPages.Page page, int index, boolean animate) {
        this.dragDrop = dragDrop;
        this.page = page;
        this.index = index;
        this.animate = animate;
    }

    /**
     * Runs after its stagger delay and does nothing if the drag stopped meanwhile.
     */
    @Override
    public void run() {
        // Se nel frattempo sono stati chiusi sfondo e pages allora
        // perchè continuare?
        if(!dragDrop.isActive()) return;
        // Altrimenti mostra e pulsa
        int showDelayed = page.updatePage(dragDrop.getContext(), index, false, false);

        // The pulse is deferred by the time updatePage reports for moving and entering.
        if(animate) new Handler().postDelayed(new ShowPageDelayTask(this), showDelayed);
    }
}
