/*
 * Opens a folio through the injected FolioOpenController as an Operation<Void> owned by that
 * folio. The controller is supplied by member injection, so it must be set before doWork runs.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.library.FolioOpenController;
import com.syvatro.staug.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void>
{
  @Inject FolioOpenController _folioOpenController;
  
  Folio _folio;
  
  protected ViewFolio(Folio folio)
  {
    super(false);
    _folio = folio;
  }
  
  @Override
  public void postConstruct()
  {
    super.postConstruct();
    setOwner(_folio);
  }
  
  @Override
  protected void doWork() throws Throwable
  {
    _folioOpenController.openFolio(_folio);
  }
}
