// Joins the portal's page script to ManagerNative, passing the app's per-instance token on every
// call: own-host fetch() calls other than GET and forms posted to the own host go through
// request() and are answered at window.__managerReply; <a download> blob: and data: links go to
// save(); print() and window.open of other sites go to the app.
(()=>{if(window.__managerNetwork||!window.ManagerNative)return;window.__managerNetwork=true;
const T='__MANAGER_TOKEN__',N=window.ManagerNative,pending={},load=window.fetch.bind(window);let seq=0;
const own=u=>{try{return new URL(u,location.href).origin===location.origin}catch(e){return false}};
const b64=buffer=>{let s='',a=new Uint8Array(buffer);for(let i=0;i<a.length;i+=32768)s+=String.fromCharCode.apply(null,a.subarray(i,i+32768));return btoa(s)};
const bytes=s=>Uint8Array.from(atob(s||''),c=>c.charCodeAt(0));
window.__managerReply=(id,o)=>{const p=pending[id];if(!p)return;delete pending[id];if(o.error)p[1](Error(o.error));else p[0](o)};
const send=async(url,method,body,headers)=>{const b=b64(await body);return new Promise((ok,no)=>{const id=++seq;pending[id]=[ok,no];N.request(T,id,url,method,b,JSON.stringify(headers))})};
window.fetch=(input,init)=>{const r=new Request(input,init);if(r.method==='GET'||r.method==='HEAD'||!own(r.url))return load(input,init);
  const h={};r.headers.forEach((v,k)=>h[k]=v);
  return send(r.url,r.method,r.arrayBuffer(),h).then(o=>new Response([204,205,304].includes(o.status)?null:bytes(o.body),{status:o.status,headers:o.headers}))};
document.addEventListener('submit',e=>{const f=e.target,u=new URL(f.getAttribute('action')||location.href,location.href).href;
  if(e.defaultPrevented||f.method!=='post'||!own(u))return;e.preventDefault();
  const data=new FormData(f,e.submitter),r=new Request(u,{method:'POST',body:f.enctype==='multipart/form-data'?data:new URLSearchParams(data)});
  // An answer that ended on another own page (a redirect) is opened there; any other is shown as it came.
  send(u,'POST',r.arrayBuffer(),{'Content-Type':r.headers.get('content-type')}).then(o=>{if(o.url!==u&&own(o.url))N.navigate(T,o.url);else N.render(T,new TextDecoder().decode(bytes(o.body)),o.url)},x=>N.message(T,x.message))});
const wanted=a=>!!a&&a.hasAttribute('download')&&/^(blob|data):/i.test(a.href);
const save=a=>load(a.href).then(r=>r.blob()).then(async b=>N.save(T,a.getAttribute('download')||'AlsaZo-dosya',b.type,b64(await b.arrayBuffer()))).catch(()=>N.message(T,'Dosya okunamadı.'));
// MainActivity's download listener clicks an <a download> that is not in the page, so click() itself is taken too.
const click=HTMLAnchorElement.prototype.click;HTMLAnchorElement.prototype.click=function(){if(wanted(this))save(this);else click.call(this)};
document.addEventListener('click',e=>{const a=e.target.closest&&e.target.closest('a');if(wanted(a)){e.preventDefault();save(a)}},true);
window.print=()=>N.print(T);
window.open=u=>{u=new URL(u,location.href).href;if(own(u))N.navigate(T,u);else N.external(T,u);return null};
})();
